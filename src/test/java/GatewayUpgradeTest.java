/*
 * Runs config.GatewayUpgrade in its own JVM, with this test's class path and a temporary directory
 * as working directory, and checks both what it reports on standard error and the file it writes.
 * The first test builds an old and a new configuration that differ in options, service classes,
 * sub-services, removed services, a route's client address and the thread count. It checks each
 * reported change and the merged file, then starts JARP from that file. The other tests cover old
 * settings the new file lacks, and the refusals, which must leave no output behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import support.EchoServer;
import support.Jarp;

/**
 * config.GatewayUpgrade as a user runs it.
 */
public class GatewayUpgradeTest {

    /** Runs the program and returns what it printed on standard error. */
    private static String upgrade(File dir, String... args) throws Exception {
        // The four fixed slots hold the java binary, -cp, the class path and the main class, and
        // the caller's arguments are copied in after them.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "config.GatewayUpgrade";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).start();
        // Standard error is read to its end before waiting, and the exit status must be 0 in every
        // case, refusals included, so the cases differ only in the message.
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(0, p.waitFor());
        return err;
    }

    @Test
    public void mergesTheOldSettingsIntoTheNewConfiguration() throws Exception {
        File dir = Jarp.tempDir();
        int port = Jarp.freePort(), reflectionPort = Jarp.freePort();
        // The same http sub-service string goes into both files, so http is reported only for its
        // options. The ssl service gets sslSub only in the new file, against "other" in the old
        // one.
        String httpSub = "<subService id=\"tcp\"><binding>127.0.0.1:" + Jarp.freePort() + "</binding></subService>";
        String sslSub = "<subService id=\"tcp\"><binding>127.0.0.1:" + Jarp.freePort() + "</binding></subService>";
        try (EchoServer echo = new EchoServer()) {
            String routes = Jarp.route("tcp", "127.0.0.1:" + port, "tcpclient", echo.address());
            // The old file has tcpOptions, minBytes, a timeout of 5000, a service "gone" that the
            // new file drops, "refl" as TCP, ssl on sub-service "other", and threads turned from 4
            // into 3.
            Files.writeString(new File(dir, "old.xml").toPath(), Jarp.config(
                "<service id=\"tcp\" class=\"TCP\"><tcpOptions><noDelay>false</noDelay></tcpOptions></service>"
                    + "<service id=\"http\" class=\"HTTPFilter\">" + httpSub + "<timeout>5000</timeout><minBytes>10</minBytes></service>"
                    + "<service id=\"gone\" class=\"TCP\"/><service id=\"refl\" class=\"TCP\"/>"
                    + "<service id=\"ssl\" class=\"HTTPFilter\"><subService id=\"other\"/><timeout>1</timeout></service>",
                "<client id=\"tcpclient\" class=\"TCP\"/>", routes).replace("<threads>4", "<threads>3"));
            Files.writeString(new File(dir, "new.xml").toPath(), Jarp.config(
                "<service id=\"tcp\" class=\"TCP\"/>"
                    + "<service id=\"http\" class=\"HTTPFilter\">" + httpSub + "<timeout>30000</timeout></service>"
                    + "<service id=\"refl\" class=\"Reflection\"><subService id=\"tcp\"><binding>127.0.0.1:" + reflectionPort
                    + "</binding></subService></service>"
                    + "<service id=\"ssl\" class=\"HTTPFilter\">" + sslSub + "<timeout>2</timeout></service>",
                "<client id=\"tcpclient\" class=\"TCP\"/>", routes.replace(echo.address(), "127.0.0.1:1")));

            // Arguments in order: old version, old file, new version, new file, output file.
            String err = upgrade(dir, "4.70", "old.xml", "5.00", "new.xml", "out.xml");
            for (String change : new String[] {"Added \"tcpOptions\" in the service, tcp.", "Added \"minBytes\" in the service, http.",
                    "Replaced \"timeout\" in the service, http.", "Class name has changed for service refl",
                    "Sub-service is different for service ssl", "The service gone has been removed.",
                    "Replaced \"tcpclient\" in routes.", "Replaced \"threads\" at the top-level."})
                assertTrue(err, err.contains(change));
            String out = Files.readString(new File(dir, "out.xml").toPath());
            assertTrue(out, out.contains("<threads>3</threads>"));
            // The old http timeout replaced the new one of 30000, and minBytes was added right
            // after it.
            assertTrue(out, out.contains("<timeout>5000</timeout><minBytes>10</minBytes>"));
            // For ssl, whose sub-service differs, the new timeout of 2 is kept, not the old 1. For
            // refl, whose class changed, the new Reflection class is kept.
            assertTrue(out, out.contains("<timeout>2</timeout>"));
            assertTrue(out, out.contains("class=\"Reflection\""));
            assertFalse(out, out.contains("gone"));

            // the merged configuration starts and relays to the old route's address
            try (Jarp jarp = Jarp.start(Files.readString(new File(dir, "out.xml").toPath())).awaitRunning()) {
                // Starting JARP from the merged file and getting the text back through the old
                // route's port shows the output is a working configuration.
                assertEquals("merged", Jarp.roundTrip(port, "merged"));
            }
        }
    }

    @Test
    public void oldSettingsThatTheNewConfigurationLacks() throws Exception {
        File dir = Jarp.tempDir();
        Files.writeString(new File(dir, "old.xml").toPath(), Jarp.config("", "<client id=\"tcpclient\" class=\"TCP\"/>",
            Jarp.route("tcp", "1", "tcpclient", "127.0.0.1:1")));
        // The new file has no threads element and no clients, so threads comes from the old file
        // and the old route's client is reported as removed without an exception.
        Files.writeString(new File(dir, "new.xml").toPath(), "<proxy><services/><clients/><routes/></proxy>");
        String err = upgrade(dir, "4.62", "old.xml", "5.00", "new.xml", "out.xml");
        assertTrue(err, err.contains("Added \"threads\" at the top-level."));
        assertTrue(err, err.contains("The client tcpclient has been removed from the routes."));
        assertFalse(err, err.contains("Exception"));
        assertTrue(Files.readString(new File(dir, "out.xml").toPath()).contains("<threads>4</threads>"));
    }

    @Test
    public void refusals() throws Exception {
        File dir = Jarp.tempDir();
        Files.writeString(new File(dir, "a.xml").toPath(), "<proxy/>");
        Files.writeString(new File(dir, "exists.xml").toPath(), "keep");
        // 4.50 is refused, while 4.62 and 4.70 get past the version check in the other calls.
        assertTrue(upgrade(dir, "4.50", "a.xml", "5.00", "a.xml", "o1.xml").contains("Upgrade from 4.50 to 5.00 is not supported."));
        assertTrue(upgrade(dir, "4.62", "none.xml", "5.00", "a.xml", "o2.xml").contains("Input configuration files are missing."));
        assertTrue(upgrade(dir, "4.62", "a.xml", "5.00", "a.xml", "exists.xml").contains("Output file already exists."));
        assertEquals("keep", Files.readString(new File(dir, "exists.xml").toPath()));
        // With one argument short of five, the program prints usage and still exits with 0.
        assertTrue(upgrade(dir, "4.70", "a.xml", "5.00", "a.xml").startsWith("Usage"));
        // Neither refused run may have created its output file.
        assertFalse(new File(dir, "o1.xml").exists() || new File(dir, "o2.xml").exists());
    }
}
