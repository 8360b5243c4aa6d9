/*
 * Lists the supported launcher kinds, each holding the handler that finds and installs into it and
 * a translation key for its display name; XBOX and VANILLA share one handler class that differs
 * only in the profiles file name.
 */
package gg.garmevex.mcup.installer;

import gg.garmevex.mcup.installer.prism.PrismLauncherHandler;
import gg.garmevex.mcup.installer.vanilla.VanillaLauncherHandler;
import gg.garmevex.mcup.util.Lang;

public enum LauncherType {
    XBOX(new VanillaLauncherHandler(VanillaLauncherHandler.XBOX_PROFILES_JSON_FILENAME), "launcher.xbox"),
    VANILLA(new VanillaLauncherHandler(VanillaLauncherHandler.STANDARD_PROFILES_JSON_FILENAME), "launcher.vanilla"),
    PRISM(new PrismLauncherHandler(), "launcher.prism");

    public final LauncherHandler handler;
    private final String friendlyName;

    LauncherType(LauncherHandler handler, String friendlyName) {
        this.handler = handler;
        this.friendlyName = friendlyName;
    }

    public String friendlyName() {
        return Lang.get(friendlyName);
    }
}
