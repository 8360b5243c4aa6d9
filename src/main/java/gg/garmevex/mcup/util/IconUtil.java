/*
 * Loads bundled images. getProfileIcon turns one PNG into a data URI string, and the two icon
 * getters build multi-resolution Swing icons once and cache them in static fields.
 */
package gg.garmevex.mcup.util;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(IconUtil.class);

    public static String getProfileIcon() {
        // The class loader resolves the name from the classpath root, unlike Class.getResource
        // used below.
        try (InputStream is = IconUtil.class.getClassLoader()
            .getResourceAsStream("profile_icon.png")) {

            var ret = new byte[4096];

            var offset = 0;
            int len;

            // Read the whole resource, doubling the buffer whenever it fills up
            while ((len = is.read(ret, offset, ret.length - offset)) != -1) {
                offset += len;
                // Take a 5000-byte file. The first read fills 4096 bytes, and since offset equals
                // the length the buffer grows to 8192. A later read adds 904, end of stream leaves
                // offset at 5000, and exactly 5000 bytes are encoded.
                if (offset == ret.length) {
                    ret = Arrays.copyOf(ret, ret.length * 2);
                }
            }

            return "data:image/png;base64," + Base64.getEncoder().encodeToString(Arrays.copyOf(ret, offset));
        } catch (IOException e) {
            LOGGER.error("Failed to load profile icon", e);
            // On a read error the caller gets this literal string, not a data URI.
            return "TNT";
        }
    }

    private static ImageIcon swingIcon = null;
    private static final int ICON_RESOLUTIONS = 2;
    public static ImageIcon getSwingIcon() {
        if (swingIcon == null) {
            swingIcon = getMultiresolutionIcon("/installer_images/icon_%dx.png", ICON_RESOLUTIONS);
        }
        return swingIcon;
    }

    private static ImageIcon modpackLogo = null;
    private static final int MODPACK_LOGO_RESOLUTIONS = 3;
    public static ImageIcon getModpackLogo() {
        if (modpackLogo == null) {
            modpackLogo = getMultiresolutionIcon("/installer_images/garmevex_modpack_%dx.png", MODPACK_LOGO_RESOLUTIONS);
        }
        return modpackLogo;
    }

    private static ImageIcon getMultiresolutionIcon(String path, int resolutions) {
        try {
            Image[] images = new Image[resolutions];
            for (int i = 0; i < images.length; i++) {
                // Resolution i loads the file with multiplier 2^i, so 3 resolutions give the 1x,
                // 2x and 4x files. The first image is the base size.
                int multiplier = (int) Math.pow(2, i);
                images[i] = ImageIO.read(IconUtil.class.getResource(path.formatted(multiplier)));
            }

            var image = new BaseMultiResolutionImage(images);
            return new ImageIcon(image);
        } catch (IOException e) {
            // IO failures are rethrown unchecked and the static cache stays null, so a later call
            // tries again.
            throw new RuntimeException(e);
        }
    }
}
