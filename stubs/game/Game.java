/*
 * Stand-in for the game that the launcher starts with the MCUp agent: it only says that it started, and where.
 */
import java.nio.file.Path;

public class Game {
    public static void main(String[] args) {
        System.out.println("game stand-in: started in " + Path.of("").toAbsolutePath());
    }
}
