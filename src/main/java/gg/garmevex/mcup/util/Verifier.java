/*
 * Checks Ed25519 signatures. create builds a Verifier from a Base64 X.509-encoded public key, and
 * verify checks a signature over a string's UTF-8 bytes.
 */
package gg.garmevex.mcup.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Verifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(Verifier.class);

     private final Signature sig;
     private final PublicKey publicKey;

     public Verifier(Signature sig, PublicKey publicKey) {
         this.sig = sig;
         this.publicKey = publicKey;
     }

     public boolean verify(String toVerify, byte[] signature) {
        try {
             // Re-initialising on each call resets the Signature, so one Verifier can check
             // several messages in turn.
             sig.initVerify(publicKey);
             sig.update(toVerify.getBytes(StandardCharsets.UTF_8));
             return sig.verify(signature);
         } catch (SignatureException | InvalidKeyException e) {
             // Signature and key errors are logged and reported as not verified, so a false result
             // does not tell them apart from a bad signature.
             LOGGER.error("Verification failed", e);
             return false;
         }
    }

     public static Verifier create(String publicKeyStr) {
        // Returns null for a null key and for algorithm or key-spec failures, so callers must
        // check the result. Bad Base64 instead throws IllegalArgumentException from the decoder.
        if (publicKeyStr == null) {
            return null;
        }

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyStr));

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Signature sig = Signature.getInstance("Ed25519");
            return new Verifier(sig, publicKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.error("Creating verifier failed", e);
            return null;
        }
    }
}
