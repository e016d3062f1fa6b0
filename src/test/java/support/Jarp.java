/*
 * Launches JARP as a separate java process with the test's JDK and classpath, after writing its
 * XML configuration into a working directory. It gives tests the process's combined output, its
 * stdin and its exit code. A status file path is passed as a system property, and awaitRunning
 * polls that file until it contains Running. Static helpers build minimal configurations and probe
 * ports over TCP: relaying one byte, expecting a refusal, or polling a condition against a
 * ten-second deadline.
 */
package support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts JARP in its own process, as a user does, on a written configuration.
 */
public class Jarp implements AutoCloseable {
    public final Process process;
    public final File dir;
    public final File status;
    /**
     * Poll deadline in milliseconds for await and relayedOnceAccepting; awaitRunning and exitCode
     * use 20 seconds instead.
     */
    private static final long DEADLINE = 10000;
    /**
     * Collects the child's stdout and stderr; guarded by its own monitor because the reader thread
     * writes while output() reads.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private Jarp(Process process, File dir, File status) {
        this.process = process;
        this.dir = dir;
        this.status = status;
        // Draining the pipe continuously keeps the child from blocking once the OS pipe buffer
        // fills.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try (InputStream in = process.getInputStream()) {
                    in.transferTo(new OutputStream() {
                        public void write(int b) { synchronized (output) { output.write(b); } }
                    });
                } catch (IOException e) {
                    // process gone
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("jarp").toFile();
        // deleteOnExit removes the directory only if it is empty by then.
        dir.deleteOnExit();
        return dir;
    }

    /** Writes the configuration into dir and starts JARP with the given options before it. */
    public static Jarp start(File dir, String config, List<String> jvmOptions, String... options) throws IOException {
        File file = new File(dir, "jarp.xml");
        Files.writeString(file.toPath(), config);
        File status = new File(dir, "status");
        // A status file left by an earlier run would let awaitRunning see Running too early.
        status.delete();
        // The child uses the same java.home and classpath as the tests; the export opens
        // sun.security.util to classpath code.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"),
            "-Dcom.sun.jarp.statusfile=" + status.getPath()));
        // Order matters: JVM options go before the main class JARP, program options after it, and
        // the configuration path comes last.
        cmd.addAll(jvmOptions);
        cmd.add("JARP");
        cmd.addAll(Arrays.asList(options));
        cmd.add(file.getPath());
        // stderr is merged into stdout so the one reader thread captures both.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        return new Jarp(pb.start(), dir, status);
    }

    public static Jarp start(String config, String... options) throws IOException {
        return start(tempDir(), config, new ArrayList<String>(), options);
    }

    /** Waits until the status file says Running; fails if the process ends first. */
    public Jarp awaitRunning() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The status file is checked before liveness, so a process that wrote Running and then
            // exited still counts as started.
            if (status.exists() && Files.readString(status.toPath()).contains("Running"))
                return this;
            if (!process.isAlive())
                throw new AssertionError("JARP ended with " + process.exitValue() + ":\n" + output());
            Thread.sleep(50);
        }
        throw new AssertionError("JARP did not start:\n" + output());
    }

    public void input(String text) throws IOException {
        process.getOutputStream().write(text.getBytes(Charset.forName("UTF-8")));
        // flush pushes the text through to the child at once rather than leaving it buffered.
        process.getOutputStream().flush();
    }

    public int exitCode() throws InterruptedException {
        // A process still alive after 20 seconds fails the test, with its output in the message.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            throw new AssertionError("JARP did not exit:\n" + output());
        return process.exitValue();
    }

    public String output() {
        synchronized (output) {
            return output.toString(Charset.forName("UTF-8"));
        }
    }

    public void close() throws Exception {
        process.destroyForcibly().waitFor();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before returning, so another
        // process may take the port before the caller binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A minimal configuration: one route from a service to a client, with extra service/client elements. */
    public static String config(String services, String clients, String routes) {
        // threads is fixed at 4.
        return "<proxy><threads>4</threads><services>" + services + "</services><clients>" + clients
            + "</clients><routes>" + routes + "</routes></proxy>";
    }

    public static String route(String service, String binding, String client, String address) {
        // A null binding or address leaves that element out.
        return "<route><service id=\"" + service + "\">" + (binding == null ? "" : "<binding>" + binding + "</binding>")
            + "</service><client id=\"" + client + "\">" + (address == null ? "" : "<address>" + address + "</address>")
            + "</client></route>";
    }

    /** Sends the text on a new connection and reads back as many bytes. */
    public static String roundTrip(int port, String text) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(text.getBytes(Charset.forName("ISO-8859-1")));
            // Under ISO-8859-1 each char is one byte, so text.length() is the number of bytes to
            // read back.
            return new String(readFully(s.getInputStream(), text.length()), Charset.forName("ISO-8859-1"));
        }
    }

    /** A new connection whose byte comes back. */
    public static Socket relayed(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(10000);
        s.getOutputStream().write("x".getBytes());
        // read returns -1 if the proxy closes without relaying, and that also fails.
        if (s.getInputStream().read() != 'x')
            throw new AssertionError("not relayed");
        return s;
    }

    /** Polls until the condition holds; fails when it does not within the deadline. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        // A condition true at any call ends the wait; a false one once the deadline has passed
        // throws.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what);
            Thread.sleep(20);
        }
    }

    /** Fails when the port still accepts connections at the deadline. */
    public static void assertRefused(final int port) throws Exception {
        await("a connection beyond the limit was accepted", new Callable<Boolean>() {
            public Boolean call() throws IOException {
                // A connect that succeeds is closed at once and counts as not refused; only
                // ConnectException counts as refused, and any other IOException escapes through
                // await.
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return false;
                } catch (ConnectException expected) {
                    return true;
                }
            }
        });
    }

    /** A new connection whose byte comes back, once the port accepts again. */
    public static Socket relayedOnceAccepting(int port) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        while (true) {
            try {
                return relayed(port);
            } catch (IOException | AssertionError e) {
                // refused, or reset by a listener that was closing
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("port " + port + " does not relay again: " + e);
                Thread.sleep(20);
            }
        }
    }

    public static byte[] readFully(InputStream in, int n) throws IOException {
        // readNBytes returns fewer than n bytes only at end of stream.
        byte[] b = in.readNBytes(n);
        if (b.length != n)
            throw new IOException("closed after " + b.length + " of " + n + " bytes");
        return b;
    }
}
