/*
 * Checks how UnsupInstaller.addFlavors appends a platform section for the current OS and
 * architecture, and that an unsupported architecture is refused. os.arch is changed per test and
 * restored afterwards.
 */
package gg.garmevex.mcup.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UnsupInstallerTest {
    /**
     * Captured when each test instance is created, so restoreArch can put it back.
     */
    private final String arch = System.getProperty("os.arch");

    @AfterEach
    void restoreArch() {
        System.setProperty("os.arch", arch);
    }

    @Test
    void supportedPlatformGetsItsFlavor() {
        System.setProperty("os.arch", "amd64");
        // A blank line separates the existing config from the flavors section. The expected string
        // assumes the test runs on Linux.
        assertEquals("version=1\n\n[flavors]\nplatform=linux-x86_64\n", UnsupInstaller.addFlavors("version=1\n"));
    }

    @Test
    void otherPlatformIsRefused() {
        System.setProperty("os.arch", "riscv64");
        var e = assertThrows(RuntimeException.class, () -> UnsupInstaller.addFlavors("version=1\n"));
        // The error message combines the OS and the architecture.
        assertEquals("Unsupported platform: linux-riscv64", e.getMessage());
    }
}
