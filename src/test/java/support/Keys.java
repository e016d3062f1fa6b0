/*
 * Builds test keystores by running the JDK's keytool as a child process, then loads them back as
 * JKS stores; every store and key uses the one PASSWORD. keyPair and trust produce the files, and
 * load and context turn them into KeyStore and SSLContext objects for TLS tests.
 */
package support;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keystores made with the JDK's keytool.
 */
public class Keys {
    public static final String PASSWORD = "secret";

    public static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // keytool is taken from the same java.home as the running JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block keytool; it is kept for
        // the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new AssertionError("keytool " + cmd + ": " + out);
    }

    /** A JKS keystore with an RSA key pair under the alias, made or added to. */
    public static File keyPair(File store, String alias, String dname) throws Exception {
        // RSA 2048, valid 30 days; a store that exists gets the alias added, and an alias already
        // present makes keytool fail.
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname,
                "-validity", "30", "-keystore", store.getPath(), "-storetype", "JKS",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        return store;
    }

    /** Copies the certificate of an alias into another keystore as a trusted entry. */
    public static void trust(File from, String alias, File to, String as) throws Exception {
        // The certificate file sits beside the source store, named alias-as.cer, for example
        // sender-sender.cer.
        File cer = new File(from.getParentFile(), alias + "-" + as + ".cer");
        keytool("-exportcert", "-alias", alias, "-keystore", from.getPath(), "-storepass", PASSWORD, "-file", cer.getPath());
        // -noprompt imports the certificate as trusted without asking.
        keytool("-importcert", "-noprompt", "-alias", as, "-file", cer.getPath(), "-keystore", to.getPath(),
                "-storetype", "JKS", "-storepass", PASSWORD);
    }

    public static KeyStore load(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** A TLS context whose keys and trust both come from the keystore; keys may be null. */
    public static SSLContext context(File keys, File trust) throws Exception {
        // PKIX trust managers accept peers whose chains lead to a certificate in the trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(load(trust));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Without keys the context presents no certificate of its own and only checks the peer's.
        if (keys != null) {
            kmf.init(load(keys), PASSWORD.toCharArray());
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } else {
            // A null SecureRandom selects the default source of randomness.
            ctx.init(null, tmf.getTrustManagers(), null);
        }
        return ctx;
    }
}
