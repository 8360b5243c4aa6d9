/*
 * Finds the JAR this code runs from and starts new Java processes from it or from other JARs.
 * getThisJarPath walks from code source to URL, URI and Path, turning each failure into
 * CannotAccessJarException. runJarBuilder assembles the command line and runJar starts it.
 * copyAndRunSelf first copies the JAR under a new name beside the original.
 */
package gg.garmevex.mcup.util;

import gg.garmevex.mcup.meta.AgentMeta;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfJarUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelfJarUtil.class);
    /**
     * Built from java.home, so child processes run on the same Java installation as this process.
     */
    private static final String JAVA_BIN_PATH = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    public static Path getThisJarPath() throws CannotAccessJarException {
        // The location of AgentMeta's class is taken as this JAR, so both must be packaged
        // together.
        var codeSource = AgentMeta.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            throw new CannotAccessJarException("Could not find code source");
        }

        var url = codeSource.getLocation();
        if (url == null) {
            throw new CannotAccessJarException("Could not get JAR URL");
        }
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new CannotAccessJarException("Invalid URI: " + url, e);
        }

        Path path;
        try {
            path = Path.of(uri);
        } catch (IllegalArgumentException | FileSystemNotFoundException | SecurityException e) {
            throw new CannotAccessJarException("Path could not be constructed from URI: " + uri, e);
        }
        // Running from a directory of classes rather than a JAR fails here, since that location is
        // not a regular file.
        if (!Files.isRegularFile(path)) {
            throw new CannotAccessJarException("Path is not a JAR file: " + path);
        }

        LOGGER.info("Found self path: {}", path);

        return path;
    }

    public static ProcessBuilder runJarBuilder(Path jarPath, List<String> jvmArgs, String... programArgs) throws IOException {
        List<String> commandLine = new ArrayList<>();
        // Example: jvmArgs [-Xmx1G] and program args [a, b] give java, -Xmx1G, -jar, the JAR path,
        // a, b. JVM options must come before -jar to reach the JVM.
        commandLine.add(JAVA_BIN_PATH);
        commandLine.addAll(jvmArgs);
        commandLine.add("-jar");
        commandLine.add(jarPath.toString());
        Collections.addAll(commandLine, programArgs);

        LOGGER.debug("Going to run {}", commandLine);

        return new ProcessBuilder(commandLine);
    }

    public static Process runJar(Path jarPath, List<String> jvmArgs, String... programArgs) throws IOException {
        return runJarBuilder(jarPath, jvmArgs, programArgs).start();
    }

    public static Process runJar(Path jarPath, String... programArgs) throws IOException {
        return runJar(jarPath, List.of(), programArgs);
    }

    public static ProcessBuilder copyAndRunSelf(String newName, String... args) throws IOException, CannotAccessJarException {
        var jarPath = getThisJarPath();
        var newPath = jarPath.resolveSibling(newName);
        // REPLACE_EXISTING overwrites any file of that name beside the JAR. The builder is
        // returned unstarted so the caller can set it up before calling start.
        Files.copy(jarPath, newPath, StandardCopyOption.REPLACE_EXISTING);

        return runJarBuilder(newPath, List.of(), args);
    }

    public static Process runSelf(String... args) throws IOException, CannotAccessJarException {
        var jarPath = getThisJarPath();
        return runJar(jarPath, List.of(), args);
    }

    /**
     * Checked, unlike JsonParseException, so callers of the self-locating methods must handle it.
     */
    public static class CannotAccessJarException extends Exception {
        public CannotAccessJarException() {
        }

        public CannotAccessJarException(String message) {
            super(message);
        }

        public CannotAccessJarException(String message, Throwable cause) {
            super(message, cause);
        }

        public CannotAccessJarException(Throwable cause) {
            super(cause);
        }

        public CannotAccessJarException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
