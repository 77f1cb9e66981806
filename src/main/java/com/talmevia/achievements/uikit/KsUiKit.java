package com.talmevia.achievements.uikit;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * The custom-UI texture kit. All textures it registers live under
 * {@link #ASSET_DIR} so they cannot collide with the base game's or another
 * consumer's textures.
 *
 * The {@code version} line in kit.index is the kit version. The first copy to
 * register wins; a later one bundling the same or a lower version skips, a
 * later one bundling a newer version registers its textures again and records
 * the newer version.
 */
public final class KsUiKit {

    public static final String ASSET_DIR = "UI/Custom/KSPremium/";
    public static final String JAVA_PATH = "KSPremium/";

    private static final String PACK = "KyuubiSoft:UiKit";
    private static final String RESOURCE_DIR = "ks-ui-kit/";
    private static final String VERSION_PROPERTY = "kyuubisoft.uikit.version";

    private KsUiKit() {}

    /**
     * Reads kit.index, whose first line must be "version=N" and whose other lines name textures
     * under ks-ui-kit/. Returns the number of textures added, or 0 when the index is missing, the
     * asset module is absent, or an equal or newer version is already registered.
     */
    public static int register(Logger logger) {
        List<String> index = readIndex();
        if (index.isEmpty() || !index.get(0).startsWith("version=")) {
            logger.warning("[KS UI kit] " + RESOURCE_DIR + "kit.index missing - UI textures not registered");
            return 0;
        }
        int version = parseVersion(index.get(0));

        CommonAssetModule assets = CommonAssetModule.get();
        if (assets == null) {
            logger.warning("[KS UI kit] CommonAssetModule not available - UI textures not registered");
            return 0;
        }

        // The registered version is kept in System properties so every bundled
        // copy of the kit in this JVM sees the same value.
        synchronized (System.getProperties()) {
            int registered = Integer.getInteger(VERSION_PROPERTY, 0);
            // A version that fails to parse is 0, and 0 never exceeds the stored default of 0, so
            // such a kit never registers.
            if (registered >= version) {
                return 0; // a copy with the same or a newer version already registered the kit
            }
            int count = 0;
            for (String name : index.subList(1, index.size())) {
                byte[] bytes = readResource(RESOURCE_DIR + name);
                if (bytes == null) {
                    logger.warning("[KS UI kit] texture missing in jar: " + name);
                    // A missing texture is skipped; the version is still recorded, so a later copy
                    // of the same version will not retry it.
                    continue;
                }
                assets.addCommonAsset(PACK, new KitTexture(ASSET_DIR + name, bytes), false);
                count++;
            }
            System.setProperty(VERSION_PROPERTY, Integer.toString(version));
            logger.info("[KS UI kit] v" + version + " registered, " + count + " textures"
                    + (registered > 0 ? " (replaced v" + registered + ")" : ""));
            return count;
        }
    }

    private static List<String> readIndex() {
        List<String> lines = new ArrayList<>();
        InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + "kit.index");
        if (in == null) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException ignored) {
            // A read error empties the list, so register treats it as a missing index.
            lines.clear();
        }
        return lines;
    }

    private static int parseVersion(String line) {
        try {
            return Integer.parseInt(line.substring("version=".length()).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static byte[] readResource(String path) {
        try (InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(path)) {
            return in != null ? in.readAllBytes() : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static final class KitTexture extends CommonAsset {
        private final byte[] bytes;

        KitTexture(String name, byte[] bytes) {
            super(name, bytes);
            this.bytes = bytes;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            return CompletableFuture.completedFuture(bytes);
        }
    }
}
