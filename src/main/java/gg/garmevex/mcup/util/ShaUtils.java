/*
 * Computes SHA-256 digests of a file or a byte array as lowercase hexadecimal text.
 */
package gg.garmevex.mcup.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class ShaUtils {
    public static String computeSha256(Path file) throws IOException, NoSuchAlgorithmException {
        // Reads the whole file into memory before hashing.
        return computeSha256(Files.readAllBytes(file));
    }

    public static String computeSha256(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // HexFormat.of() writes lowercase hex, two characters per byte, so the result is always 64
        // characters long.
        return HexFormat.of().formatHex(digest.digest(bytes));
    }
}
