/*
 * Writes files into one scratch directory per class load. getTmpDir creates it with the prefix
 * mcup- on first use and keeps it in a static field. Both write methods resolve a name inside it
 * and replace any file already there.
 */
package gg.garmevex.mcup.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadUtil.class);
    private static Path tmpDir;

    private static Path getTmpDir() throws IOException {
        if (tmpDir == null) {
            LOGGER.debug("Creating tmp directory");

            tmpDir = Files.createTempDirectory("mcup-");

            LOGGER.debug("Made tmp directory {}", tmpDir);
        }

        return tmpDir;
    }

    public static Path copyFileFromResources(String pathWithinJar, String name) throws IOException {
        // The directory is created before the resource lookup, so it exists even when the resource
        // is missing.
        var outputPath = getTmpDir().resolve(name);
        // Class.getResourceAsStream treats a path without a leading slash as relative to this
        // class's package.
        try (InputStream stream = DownloadUtil.class.getResourceAsStream(pathWithinJar)) {
            if (stream == null) {
                throw new NoSuchFileException(pathWithinJar);
            }
            LOGGER.debug("Copying file from resources {} to {}", pathWithinJar, outputPath);
            Files.copy(stream, outputPath, StandardCopyOption.REPLACE_EXISTING);
        }

        LOGGER.debug("Copied file to {}", outputPath);
        return outputPath;
    }

    /**
     * Writing the same name twice keeps only the last bytes.
     */
    public static Path writeBytes(byte[] bytes, String name) throws IOException {
        var outputPath = getTmpDir().resolve(name);
        try (var stream = new ByteArrayInputStream(bytes)) {
            LOGGER.debug("Copying file from bytes to {}", outputPath);
            Files.copy(stream, outputPath, StandardCopyOption.REPLACE_EXISTING);
        }
        LOGGER.debug("Copied bytes to {}", outputPath);

        return outputPath;
    }
}
