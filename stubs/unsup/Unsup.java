/*
 * Stand-in for unsup, the program that syncs the modpack at game start, which no registry serves.
 * It reads unsup.ini from its working dir and says which pack it would sync for which platform.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Unsup {
    public static void main(String[] args) throws IOException {
        Path ini = Path.of("unsup.ini").toAbsolutePath();
        if (!Files.isRegularFile(ini)) {
            System.out.println("unsup stand-in: no unsup.ini in " + ini.getParent());
            System.exit(1);
        }
        List<String> lines = Files.readAllLines(ini);
        System.out.println("unsup stand-in: would sync the pack at " + value(lines, "source")
                + " for platform " + value(lines, "platform"));
    }

    private static String value(List<String> lines, String key) {
        return lines.stream()
                .filter(line -> line.startsWith(key + "="))
                .map(line -> line.substring(key.length() + 1).trim())
                .findFirst()
                .orElse("(none)");
    }
}
