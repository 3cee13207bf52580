package org.bridatro.pointblankevents.client.texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client-only resource-manager walker. Lists every PB item texture
 * available on the running client, exposed as a sorted {@link List} of bare
 * names (i.e. {@code textures/item/<name>.png} minus the {@code textures/item/}
 * prefix and the {@code .png} extension).
 *
 * <p>Cached until the next resource reload, which resets the cache.</p>
 */
public final class ClientTextureLister {

    private static final String NAMESPACE = "pointblank";
    private static final String ROOT     = "textures/item";
    private static final String EXTENSION = ".png";

    /**
     * Null until the first walk and again after every resource reload; otherwise holds the last
     * walked list.
     */
    @Nullable
    private static volatile List<String> cached;

    private ClientTextureLister() {}

    /**
     * Register the resource-reload listener so subsequent walks pick up any
     * pack change mid-session.
     */
    public static void onRegisterClientReloadListeners(@NotNull RegisterClientReloadListenersEvent event) {
        // The listener only drops the cache, so the walk runs again on the next listGunTextures
        // call and not during the reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> cached = null);
    }

    /**
     * Returns an immutable, alphabetically-sorted list of every PB gun texture
     * available in the current resource set. The list is memoised until the
     * next resource reload.
     */
    @NotNull
    public static List<String> listGunTextures() {
        // The field is read once into a local so that a reload resetting it between the check and
        // the return cannot hand back null. Two callers racing here may both walk, and the last
        // write wins.
        List<String> snapshot = cached;
        if (snapshot == null) {
            snapshot = walk();
            cached = snapshot;
        }
        return snapshot;
    }

    @NotNull
    private static List<String> walk() {
        List<String> out = new ArrayList<>();
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        rm.m_214159_(ROOT, loc -> NAMESPACE.equals(loc.m_135827_())
                && loc.m_135815_().endsWith(EXTENSION))
                .keySet()
                .forEach(loc -> {
                    String bare = bareName(loc);
                    if (bare != null) {
                        out.add(bare);
                    }
                });
        // String.compareTo orders by UTF-16 code unit, so upper-case names sort before lower-case
        // ones.
        out.sort(String::compareTo);
        // Callers share the cached instance, so it must not be modifiable.
        return Collections.unmodifiableList(out);
    }

    /**
     * Convert a {@code textures/item/<name>.png} resource location into
     * the short {@code <name>} form, but only for entries directly inside
     * the root folder. Nested paths and {@code .icon} variants are skipped.
     */
    @Nullable
    private static String bareName(@NotNull ResourceLocation loc) {
        String path = loc.m_135815_();
        // This assumes the path starts with ROOT plus '/' and ends in EXTENSION. The predicate in
        // walk checks only the namespace and extension. For example, "textures/item/rifle.png"
        // yields "rifle", and "textures/item/.png" yields "".
        String stripped = path.substring(ROOT.length() + 1, path.length() - EXTENSION.length());
        // Skip nested subdirectories and ".icon" variants.
        if (stripped.isEmpty() || stripped.indexOf('/') >= 0 || stripped.endsWith(".icon")) {
            return null;
        }
        return stripped;
    }
}
