/*
 * Starts the proxy as a separate process with generated configurations and checks two kinds of
 * files: a connection limit read from a file that a route names, and the status, pid and log files
 * it writes while running. Each test gets its own temporary directory for those files. An
 * EchoServer is the route's destination, so a relayed connection can be checked end to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import support.EchoServer;
import support.Jarp;

/**
 * The route limit read from a file, and the files a running proxy keeps,
 * through JARP as a user starts it.
 */
public class RunningFilesTest {

    @Test
    public void connectionLimitFromAFile() throws Exception {
        File dir = Jarp.tempDir();
        File limitFile = new File(dir, "limit");
        // A limit of 1 lets one relayed connection through, so a refused second connect shows the
        // limit was read from the file.
        Files.writeString(limitFile.toPath(), "1\n");
        int fromFile = Jarp.freePort();
        try (EchoServer echo = new EchoServer()) {
            // The route's bare <route> tag is rewritten to carry the limit file's path; if the
            // text had no such tag, replace would change nothing and no limit would apply.
            String routes = Jarp.route("tcp", "127.0.0.1:" + fromFile, "out", echo.address())
                .replace("<route>", "<route maxConnectionsFile=\"" + limitFile + "\">");
            String config = Jarp.config("<service id=\"tcp\" class=\"TCP\"/>", "<client id=\"out\" class=\"TCP\"/>", routes);
            try (Jarp jarp = Jarp.start(dir, config, Arrays.asList()).awaitRunning()) {
                // The first connection is held open while the second is tried, so the single slot
                // stays taken; it is closed only after the refusal is seen.
                Socket c = Jarp.relayed(fromFile);
                Jarp.assertRefused(fromFile);
                c.close();
            }
            // Two bad sources follow: text that is not a number, and null standing for a deleted
            // file. Each must stop the proxy at startup with exit code 3, and the substring
            // without its first letter matches the message whichever way it is capitalised.
            for (String content : new String[] {"many\n", null}) {
                if (content == null)
                    limitFile.delete();
                else
                    Files.writeString(limitFile.toPath(), content);
                // No awaitRunning here, since the process is expected to end instead of reaching
                // the running state.
                try (Jarp jarp = Jarp.start(dir, config, Arrays.asList())) {
                    assertEquals(3, jarp.exitCode());
                    assertTrue(jarp.output(), jarp.output().contains("ax connections"));
                }
            }
        }
    }

    @Test
    public void statusPidAndLogFilesAndTheLoggingRefresher() throws Exception {
        File dir = Jarp.tempDir();
        File logging = new File(dir, "logging.properties");
        // The logging configuration is copied into the test directory, so appending to it later
        // changes only this run's copy.
        Files.copy(new File("etc/logging.properties").toPath(), logging.toPath());
        File pid = new File(dir, "pid");
        int port = Jarp.freePort();
        // The template's thread count is rewritten from 4 to 1, and two system properties put the
        // pid file and the logging configuration in the test directory.
        try (EchoServer echo = new EchoServer();
             Jarp jarp = Jarp.start(dir, Jarp.config("<service id=\"tcp\" class=\"TCP\"/>", "<client id=\"out\" class=\"TCP\"/>",
                     Jarp.route("tcp", "127.0.0.1:" + port, "out", echo.address())).replace("<threads>4", "<threads>1"),
                     Arrays.asList("-Dcom.sun.jarp.pidfile=" + pid, "-Djava.util.logging.config.file=" + logging)).awaitRunning()) {
            String status = Files.readString(jarp.status.toPath());
            // Once awaitRunning returns, the status file holds the binding with its address and
            // port, and its last line is Running.
            assertTrue(status, status.contains("created and bound to address /127.0.0.1:" + port + "\n"));
            assertTrue(status, status.endsWith("Running\n"));
            assertEquals(String.valueOf(jarp.process.pid()), Files.readString(pid.toPath()));
            // The log file name is built from the process id, so only the file written by this
            // process matches.
            File log = new File(dir, jarp.process.pid() + "-proxy0-0.log");
            assertTrue(Files.readString(log.toPath()).contains("Running..."));
            assertTrue(jarp.output().contains("Using 2 threads"));
            Jarp.relayed(port).close();

            // the refresher looks every 30 seconds
            Files.writeString(logging.toPath(), Files.readString(logging.toPath()) + "proxy.level = FINE\n");
            // Waiting up to 45 s, polling every 500 ms, leaves a margin past one refresher pass;
            // the loop ends as soon as the message shows.
            long end = System.currentTimeMillis() + 45000;
            while (!jarp.output().contains("Detected change to logging file") && System.currentTimeMillis() < end)
                Thread.sleep(500);
            assertTrue(jarp.output(), jarp.output().contains("Detected change to logging file " + logging));
            // A connection relayed after the reload shows the proxy still serves.
            Jarp.relayed(port).close();
        }
    }
}
