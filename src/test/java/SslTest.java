/*
 * Starts the proxy as a process with SSL services and clients and talks TLS to it. It checks TLS
 * termination with a fixed cipher suite and client certificates, TLS origination through an SSL
 * client, and the exit codes for each way a keystore password can be missing or wrong. Two key
 * pairs and a password file are made once per class in a shared directory. The helpers then build
 * keystore elements and an SSL service configuration around them, and each test starts its own
 * process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import support.EchoServer;
import support.Jarp;
import support.Keys;

/**
 * TLS termination and origination, and the keystore password sources,
 * through JARP as a user starts it.
 */
public class SslTest {
    /**
     * Set once by keystores before any test, and only read afterwards.
     */
    private static File dir, server, other, pw;

    @BeforeClass
    public static void keystores() throws Exception {
        dir = Jarp.tempDir();
        server = Keys.keyPair(new File(dir, "server.jks"), "server", "CN=proxy");
        other = Keys.keyPair(new File(dir, "other.jks"), "other", "CN=other");
        pw = new File(dir, "pw");
        // The password is written with a trailing newline, the same way it is sent on standard
        // input in the prompted tests.
        Files.writeString(pw.toPath(), Keys.PASSWORD + "\n");
    }

    /**
     * The password attribute holds the path of the password file, not the password. Leaving it out
     * makes the proxy look for the password on standard input, or fail.
     */
    private static String keystore(File ks, boolean withPassword) {
        return "<keystore file=\"" + ks + "\"" + (withPassword ? " password=\"" + pw + "\"" : "") + "/>";
    }

    /** An SSL service on a free port with the given inner elements, routed to the address. */
    private static String terminating(int port, String global, String inner, String address) {
        // The SSL service wraps a TCP sub-service that holds the binding, so the route passes null
        // for its own address. Global elements are spliced in after the threads element, which
        // works only while the template contains that exact text.
        return Jarp.config("<service id=\"tcp\" class=\"TCP\"/><service id=\"ssl\" class=\"SSL\"><subService id=\"tcp\"><binding>127.0.0.1:"
                + port + "</binding></subService>" + inner + "</service>",
                "<client id=\"out\" class=\"TCP\"/>", Jarp.route("ssl", null, "out", address))
            .replace("<threads>4</threads>", "<threads>4</threads>" + global);
    }

    private static SSLSocket connect(SSLContext ctx, int port) throws Exception {
        // The handshake is forced here so that a rejected handshake fails inside connect. The 10 s
        // read timeout keeps a silent proxy from hanging the test.
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        s.setSoTimeout(10000);
        s.startHandshake();
        return s;
    }

    private static String line(SSLSocket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes());
        // Reads back as many bytes as were written, relying on the echo server returning them
        // unchanged. text.length() equals the byte count for the ASCII text used here.
        return new String(Jarp.readFully(s.getInputStream(), text.length()));
    }

    @Test
    public void terminatesTlsWithCipherSuitesAndClientAuth() throws Exception {
        int port = Jarp.freePort();
        // Only TLS_AES_128_GCM_SHA256 is configured, and needClientAuth makes the service require
        // a client certificate.
        String suites = "<ciphersuites><cipher>TLS_AES_128_GCM_SHA256</cipher></ciphersuites><needClientAuth>true</needClientAuth>";
        try (EchoServer echo = new EchoServer();
             Jarp jarp = Jarp.start(terminating(port, keystore(server, true), suites, echo.address())).awaitRunning()) {
            SSLContext withCert = Keys.context(server, server);
            try (SSLSocket s = connect(withCert, port)) {
                assertEquals("TLS_AES_128_GCM_SHA256", s.getSession().getCipherSuite());
                // 400000 bytes is far more than one TLS record can carry, so the text crosses many
                // records each way.
                String big = "z".repeat(400000);
                assertEquals(big, line(s, big));
            }
            // a client without a certificate is refused
            try (SSLSocket s = connect(Keys.context(null, server), port)) {
                // With TLS 1.3 a refused client certificate can surface only at the first read
                // after the handshake, so the catch covers both connect and the exchange.
                line(s, "refused");
                fail("a client without a certificate was served");
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void originatesTlsAndLocalKeystoreWinsOverGlobal() throws Exception {
        SSLContext serverSide = Keys.context(server, server);
        int port = Jarp.freePort();
        // the global keystore does not trust the TLS server; the client's local one does
        String clients = "<client id=\"out\" class=\"TCP\"/><client id=\"tls\" class=\"SSL\"><subClient id=\"out\"/>"
            + keystore(server, true) + "</client>";
        // The TLS server is an EchoServer on a server socket from the server keystore's context. A
        // successful round trip shows the SSL client used its local keystore rather than the
        // global one.
        try (EchoServer tls = new EchoServer(serverSide.getServerSocketFactory().createServerSocket(), "");
             Jarp jarp = Jarp.start(Jarp.config("<service id=\"tcp\" class=\"TCP\"/>", clients,
                     Jarp.route("tcp", "127.0.0.1:" + port, "tls", tls.address()))
                     .replace("<threads>4</threads>", "<threads>4</threads>" + keystore(other, true))).awaitRunning()) {
            assertEquals("through tls", Jarp.roundTrip(port, "through tls"));
        }
    }

    @Test
    public void defaultPasswordFromStandardInput() throws Exception {
        int port = Jarp.freePort();
        // --defaultPassword makes the proxy read one password from standard input for keystores
        // without a password file. It is sent before awaitRunning, because the proxy cannot start
        // until it has the password.
        try (EchoServer echo = new EchoServer();
             Jarp jarp = Jarp.start(Jarp.tempDir(), terminating(port, "", keystore(server, false), echo.address()),
                     new ArrayList<String>(), "--defaultPassword")) {
            jarp.input(Keys.PASSWORD + "\n");
            jarp.awaitRunning();
            try (SSLSocket s = connect(Keys.context(null, server), port)) {
                assertEquals("default", line(s, "default"));
            }
        }
    }

    @Test
    public void promptedPasswordGivesThreeTries() throws Exception {
        int port = Jarp.freePort();
        try (EchoServer echo = new EchoServer();
             Jarp jarp = Jarp.start(Jarp.tempDir(), terminating(port, "", keystore(server, false), echo.address()),
                     new ArrayList<String>(), "--promptForPasswords")) {
            // Both attempts are sent at once: the first is rejected with a message, and the second
            // lets the proxy start.
            jarp.input("wrong\n" + Keys.PASSWORD + "\n");
            jarp.awaitRunning();
            assertTrue(jarp.output(), jarp.output().contains("Password incorrect"));
            try (SSLSocket s = connect(Keys.context(null, server), port)) {
                assertEquals("prompted", line(s, "prompted"));
            }
        }
        // Three wrong answers end the process with exit code 3 before it runs, so the route's
        // address is never dialled.
        try (Jarp jarp = Jarp.start(Jarp.tempDir(), terminating(Jarp.freePort(), "", keystore(server, false), "127.0.0.1:1"),
                new ArrayList<String>(), "--promptForPasswords")) {
            jarp.input("a\nb\nc\n");
            assertEquals(3, jarp.exitCode());
            assertTrue(jarp.output(), jarp.output().contains("Maximum password attempts exceeded"));
        }
    }

    @Test
    public void keystoreErrors() throws Exception {
        // no password source: 5
        try (Jarp jarp = Jarp.start(terminating(Jarp.freePort(), "", keystore(server, false), "127.0.0.1:1"))) {
            // The exit code and message are read from the finished process, with no awaitRunning,
            // because it never runs.
            assertEquals(5, jarp.exitCode());
            assertTrue(jarp.output().contains("No password supplied"));
        }
        // wrong default password: 6
        try (Jarp jarp = Jarp.start(Jarp.tempDir(), terminating(Jarp.freePort(), "", keystore(server, false), "127.0.0.1:1"),
                new ArrayList<String>(), "--defaultPassword")) {
            jarp.input("wrong\n");
            assertEquals(6, jarp.exitCode());
        }
        // missing keystore file, and no keystore at all: configuration errors
        try (Jarp jarp = Jarp.start(terminating(Jarp.freePort(), "", keystore(new File(dir, "none.jks"), true), "127.0.0.1:1"))) {
            assertEquals(3, jarp.exitCode());
        }
        // With no keystore element at all, global or local, the configuration is rejected, and the
        // message names both places.
        try (Jarp jarp = Jarp.start(terminating(Jarp.freePort(), "", "", "127.0.0.1:1"))) {
            assertEquals(3, jarp.exitCode());
            assertTrue(jarp.output().contains("Global or local keyStore required"));
        }
    }
}
