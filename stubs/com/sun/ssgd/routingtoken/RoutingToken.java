/*
 * Stand-in for the outside routing-token library, which can't be had here.
 * A token is a 2-byte big-endian length n, n bytes of ciphertext
 * (RSA/ECB/OAEPWithSHA-256AndMGF1Padding with the gateway's public key) of the
 * UTF-8 text route + "\n" + issue time in seconds since the epoch, then a
 * SHA256withRSA signature by the sender over the ciphertext.
 */
package com.sun.ssgd.routingtoken;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RoutingToken
{
    private String route;
    private long issueTime;

    /**
     * Check the token's signature against the senders and decrypt it with
     * one of the recipients' keys.
     *
     * @return the certificate of the sender that signed the token
     */
    public X509Certificate[] decode(byte[] token, X509Certificate[] senders,
                                    KeyStore.PrivateKeyEntry[] recipients)
        throws RoutingTokenException
    {
        byte[] ciphertext, signature;
        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(token);
            ciphertext = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(ciphertext);
            signature = Arrays.copyOfRange(token, buffer.position(), token.length);
        }
        catch (RuntimeException e)
        {
            throw new RoutingTokenException("Malformed routing token");
        }

        X509Certificate sender = null;
        for (X509Certificate candidate : senders)
        {
            try
            {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(candidate.getPublicKey());
                verifier.update(ciphertext);
                if (verifier.verify(signature))
                {
                    sender = candidate;
                    break;
                }
            }
            catch (Exception e)
            {
                // not this sender
            }
        }
        if (sender == null)
            throw new RoutingTokenException("Routing token not signed by a trusted sender");

        for (KeyStore.PrivateKeyEntry recipient : recipients)
        {
            try
            {
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, recipient.getPrivateKey());
                String text = new String(cipher.doFinal(ciphertext), Charset.forName("UTF-8"));
                int newline = text.lastIndexOf('\n');
                issueTime = Long.parseLong(text.substring(newline + 1));
                route = text.substring(0, newline);
                return new X509Certificate[] {sender};
            }
            catch (Exception e)
            {
                // not this recipient
            }
        }
        throw new RoutingTokenException("Routing token not for this gateway");
    }

    public String getRoute()
    {
        return route;
    }

    long getIssueTime()
    {
        return issueTime;
    }

    @Override
    public String toString()
    {
        return "RoutingToken[route=" + route + ", issued=" + issueTime + "]";
    }
}
