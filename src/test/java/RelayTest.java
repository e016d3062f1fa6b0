/*
 * Starts JARP as a user would, with one TCP service that routes a local port to an echo backend.
 * It checks that data is relayed both ways under concurrency, that a close on one side reaches the
 * other side, and that a backend that goes down and comes back is served again. A second test runs
 * the JARP main class in separate processes and checks the exit codes: 0 for the version, 1 for
 * usage or a missing file, 2 for input that isn't XML, and 3 with a message for each configuration
 * error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import support.EchoServer;
import support.Jarp;

/**
 * The plain TCP relay and the exit codes, through JARP as a user starts it.
 */
public class RelayTest {

    @Test
    public void relaysBothWaysClosesTogetherAndSurvivesADownBackend() throws Exception {
        int port = Jarp.freePort();
        int backendPort = Jarp.freePort();
        // The backend gets a fixed port so that it can be restarted on the same port later, once
        // the route has failed against it.
        EchoServer echo = new EchoServer(backendPort, "");
        try (Jarp jarp = Jarp.start(Jarp.config("<service id=\"tcp\" class=\"TCP\"/>",
                "<client id=\"out\" class=\"TCP\"/>",
                Jarp.route("tcp", "127.0.0.1:" + port, "out", echo.address()))).awaitRunning()) {
            ExecutorService pool = Executors.newFixedThreadPool(2);
            // A 300000-byte payload and a small one run at once, and each must come back whole on
            // its own connection.
            String big = "x".repeat(300000);
            Future<String> a = pool.submit(roundTrip(port, big));
            Future<String> b = pool.submit(roundTrip(port, "small"));
            assertEquals(big, a.get());
            assertEquals("small", b.get());
            pool.shutdown();

            // closing the client closes the backend's side
            Socket client = new Socket("127.0.0.1", port);
            assertEquals("ping", new String(exchange(client, "ping")));
            // The echo server's newest accepted socket is taken as the backend side of this
            // client's connection.
            final Socket backend = echo.connections.get(echo.connections.size() - 1);
            client.close();
            Jarp.await("backend not closed", new Callable<Boolean>() {
                public Boolean call() {
                    return backend.isClosed();
                }
            });

            // a backend that is down closes the client; once back, the next client is served
            echo.close();
            // While the backend is down, the proxy must close the client, so read returns -1
            // instead of timing out.
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                assertEquals(-1, s.getInputStream().read());
            }
            try (EchoServer again = new EchoServer(backendPort, "")) {
                assertEquals("back", Jarp.roundTrip(port, "back"));
            }
        }
    }

    private static Callable<String> roundTrip(final int port, final String text) {
        return new Callable<String>() {
            public String call() throws Exception {
                return Jarp.roundTrip(port, text);
            }
        };
    }

    private static byte[] exchange(Socket s, String text) throws Exception {
        s.setSoTimeout(10000);
        s.getOutputStream().write(text.getBytes());
        InputStream in = s.getInputStream();
        // The echo server has an empty prefix here, so exactly the sent bytes come back.
        return Jarp.readFully(in, text.length());
    }

    @Test
    public void exitCodes() throws Exception {
        Process version = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "JARP", "--version")
            .redirectErrorStream(true).start();
        assertEquals(0, version.waitFor());
        String printed = new String(version.getInputStream().readAllBytes());
        assertTrue(printed.contains("jarp v.1.11.113"));
        // this JRE is later than 1.6: no warning
        assertFalse(printed, printed.contains("recommended"));
        Process usage = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "JARP")
            .redirectErrorStream(true).start();
        // With no argument, the program prints usage and exits with 1, the same code as a missing
        // configuration file.
        assertEquals(1, usage.waitFor());
        assertTrue(new String(usage.getInputStream().readAllBytes()).contains("Usage"));
        Process missing = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "JARP", "/no/such.xml")
            .redirectErrorStream(true).start();
        assertEquals(1, missing.waitFor());

        try (Jarp jarp = Jarp.start("not xml")) {
            assertEquals(2, jarp.exitCode());
        }
        String tcp = "<service id=\"tcp\" class=\"TCP\"/>";
        // Each pair is a configuration and the message expected in the output. All of them exit
        // with 3. The last one shows that a sub-service declared after the service that uses it is
        // unknown.
        String[][] errors = {
            {Jarp.config("<service id=\"x\" class=\"NOPE\"/>", "", ""), "Unknown service class: NOPE"},
            {Jarp.config(tcp, "<client id=\"tcp\" class=\"TCP\"/>", ""), "Client id duplicates existing id: tcp"},
            {Jarp.config(tcp, "", Jarp.route("tcp", "0", "nobody", null)), "Unknown route client: nobody"},
            {Jarp.config("<service id=\"f\" class=\"HTTPFilter\"><subService id=\"later\"/></service>" + tcp.replace("tcp", "later"), "", ""),
                "Unknown subService: later"},
        };
        for (String[] error : errors) {
            try (Jarp jarp = Jarp.start(error[0])) {
                assertEquals(jarp.output(), 3, jarp.exitCode());
                assertTrue(jarp.output(), jarp.output().contains(error[1]));
            }
        }
    }

    private static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }
}
