// Stand-in for ModLauncher's transforming class loader: loads the game's classes (stand-ins and mod) through Mixin.
package standin.launch;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;

public final class GameClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.vicmatskiv.",
            "software.bernie.", "top.theillusivec4.", "dev.shadowsoffire.", "org.bridatro.", "standin.start."};
    static { registerAsParallelCapable(); }
    IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    static boolean isGameClass(String name) {
        for (String p : GAME_PACKAGES) if (name.startsWith(p)) return true;
        return false;
    }

    static byte[] bytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try {
                    b = bytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null) b = transformer.transformClassBytes(name, name, b);
                if (b == null) throw new ClassNotFoundException(name);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
