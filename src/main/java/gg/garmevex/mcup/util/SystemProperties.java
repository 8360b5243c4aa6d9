/*
 * Reads three system properties once, at class load. The flag is true only for the text true, in
 * any case, and unset strings are null.
 */
package gg.garmevex.mcup.util;

public class SystemProperties {
    public static final boolean DONT_DOWNLOAD_AGENT =
        Boolean.getBoolean("mcup.dontDownloadAgent");
    public static final String LATEST_SUBCHANNEL_OVERRIDE =
        System.getProperty("mcup.latestSubchannelOverride");
    public static final String FABRIC_META_OVERRIDE =
        System.getProperty("mcup.fabricMetaOverride");
}
