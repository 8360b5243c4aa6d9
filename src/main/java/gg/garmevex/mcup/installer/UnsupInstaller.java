/*
 * Tags an unsup config with the platform it runs on, and refuses any platform outside a fixed set
 * of OS and architecture ids.
 */
package gg.garmevex.mcup.installer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.installer.launcher.NativesHelper;

public class UnsupInstaller {
    private static final Set<String> SUPPORTED_OS_IDS = new HashSet<>();

    static {
        SUPPORTED_OS_IDS.add("windows-x86_64");
        SUPPORTED_OS_IDS.add("macos-x86_64");
        SUPPORTED_OS_IDS.add("macos-aarch64");
        SUPPORTED_OS_IDS.add("linux-x86_64");
    }

    public static String addFlavors(String unsupConfig) {
        Map<String, String> flavors = makeDefaultFlavors();

        // On a linux-x86_64 machine this appends "\n[flavors]\nplatform=linux-x86_64\n"; the map
        // holds one entry, so the order of the joined lines cannot vary.
        String flavorSection = String.format("\n[flavors]\n%s\n",
                flavors.entrySet().stream().map(kv -> kv.getKey() + "=" + kv.getValue()).collect(Collectors.joining("\n"))
        );

        return unsupConfig + flavorSection;
    }

    public static Map<String, String> makeDefaultFlavors() {
        final String id = NativesHelper.getNormalisedOsId();

        // Throwing here aborts the caller, so on any other platform a Prism-like install stops at
        // its unsup step.
        if (!SUPPORTED_OS_IDS.contains(id)) {
            throw new RuntimeException("Unsupported platform: " + id);
        }

        final Map<String, String> defaultFlavors = new HashMap<>();
        defaultFlavors.put("platform", id);

        return defaultFlavors;
    }
}
