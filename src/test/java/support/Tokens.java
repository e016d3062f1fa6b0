/*
 * Creates a gateway keystore, a sender keystore whose certificate the gateway trusts, and a file
 * holding the password, and builds routing tokens the way a sender does. A token encrypts the
 * route and issue time for the gateway's public key and signs that ciphertext with the sender's
 * private key. The ciphertext length is prefixed to the result.
 */
package support;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Routing tokens as a sender makes them, and the keystores of a gateway and
 * a trusted sender.
 */
public class Tokens {
    public final File gateway, sender, pw;

    public Tokens(File dir) throws Exception {
        gateway = Keys.keyPair(new File(dir, "gateway.jks"), "gateway", "CN=gateway");
        sender = Keys.keyPair(new File(dir, "sender.jks"), "sender", "CN=sender,O=test");
        Keys.trust(sender, "sender", gateway, "sender");
        pw = new File(dir, "pw");
        // pw holds the password itself, and the keystore element names this file rather than the
        // password.
        Files.writeString(pw.toPath(), Keys.PASSWORD);
    }

    /** The keystore and permitted routes of a ROUTE or WEBSOCKET service. */
    public String serviceElements(String... routes) {
        // The permittedRoute subject matches the sender's dname, so the routes listed are the ones
        // the sender may request.
        StringBuilder sb = new StringBuilder("<keystore file=\"" + gateway + "\" password=\"" + pw + "\">"
            + "<signature entry=\"sender\"/><recipient entry=\"gateway\" password=\"" + Keys.PASSWORD + "\"/></keystore>"
            + "<permittedRoute subject=\"CN=sender,O=test\">");
        for (String route : routes)
            sb.append("<route>").append(route).append("</route>");
        return sb.append("</permittedRoute>").toString();
    }

    private static PrivateKey key(File store, String alias) throws Exception {
        return (PrivateKey) Keys.load(store).getKey(alias, Keys.PASSWORD.toCharArray());
    }

    private PublicKey gatewayKey() throws Exception {
        KeyStore ks = Keys.load(gateway);
        return ks.getCertificate("gateway").getPublicKey();
    }

    public byte[] token(String route) throws Exception {
        // RSA-OAEP with SHA-256 on a 2048-bit key encrypts at most 256 - 2*32 - 2 = 190 bytes,
        // which bounds route plus newline plus timestamp.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, gatewayKey());
        // Seconds since the epoch, written as decimal text after the newline.
        long issued = System.currentTimeMillis() / 1000;
        byte[] ciphertext = cipher.doFinal((route + "\n" + issued).getBytes(Charset.forName("UTF-8")));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key(sender, "sender"));
        signer.update(ciphertext);
        byte[] signature = signer.sign();
        // Layout: two-byte big-endian ciphertext length, ciphertext, then signature; with 2048-bit
        // keys both are 256 bytes, 514 bytes in all.
        return ByteBuffer.allocate(2 + ciphertext.length + signature.length)
            .putShort((short) ciphertext.length).put(ciphertext).put(signature).array();
    }
}
