// Stand-in for FML's ModLoader: finds the mod on the class path, constructs it, wires its subscribers and runs setup.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String SELF = "net/minecraftforge/fml/ModLoader.class";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String TEST_HOLDER = "Lnet/minecraftforge/gametest/GameTestHolder;";
    private static final List<String> TEST_HOLDERS = new ArrayList<>();

    private ModLoader() {
    }

    /**
     * Loads the stand-in host's mods and every mod in a class path entry holding META-INF/mods.toml: sets the dist,
     * constructs each {@code @Mod} class whose id ModList lists, registers its {@code @Mod.EventBusSubscriber} classes
     * for this dist on their bus, then fills the registries (RegisterEvent on the mod bus). Returns the mod instances.
     */
    public static List<Object> loadMods(Dist dist) {
        FMLEnvironment.dist = dist;
        bootstrapVanilla();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            // The stand-in host's own mods (PointBlank...) first, then every entry with a mods.toml.
            Set<Path> roots = new LinkedHashSet<>();
            roots.add(root(loader.getResource(SELF), SELF));
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                roots.add(root(url, MODS_TOML));
            }
            for (Path root : roots) {
                scan(root, mods, subscribers);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not list the mods on the class path", e);
        }
        if (mods.isEmpty()) {
            throw new IllegalStateException("No @Mod class found in a class path entry with META-INF/mods.toml");
        }
        List<Object> instances = new ArrayList<>();
        try {
            for (String name : mods) {
                Class<?> type = Class.forName(name, false, loader);
                if (ModList.get().isLoaded(type.getAnnotation(Mod.class).value())) {
                    instances.add(type.getDeclaredConstructor().newInstance());
                }
            }
            for (String name : subscribers) {
                Class<?> type = Class.forName(name, false, loader);
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Only the dist is checked here; FML also requires the annotation's modid to match
                // the mod that owns the class.
                if (Arrays.asList(subscriber.value()).contains(dist)) {
                    subscriber.bus().bus().get().register(type);
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod construction failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        // One RegisterEvent stands for every registry, while Forge posts one per registry, each
        // carrying that registry's key.
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent());
        attributes();
        return instances;
    }

    /** After the registries, as Forge does: mods create their entity types' attribute sets, then add to any type's. */
    private static void attributes() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new LinkedHashMap<>();
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityAttributeCreationEvent(created));
        created.forEach(DefaultAttributes::put);
        Map<EntityType<? extends LivingEntity>, Set<Attribute>> sets = new LinkedHashMap<>();
        DefaultAttributes.suppliers().forEach((type, supplier) ->
                sets.put(type, new LinkedHashSet<>(supplier.baseValues().keySet())));
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityAttributeModificationEvent(sets));
        sets.forEach((type, added) -> added.forEach(attribute -> DefaultAttributes.add(type, attribute)));
    }

    /** Loads the vanilla registries' holder classes, so their entries are registered before any lookup. */
    private static void bootstrapVanilla() {
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.damagesource.DamageTypes",
                "net.minecraft.sounds.SoundEvents")) {
            try {
                Class.forName(name, true, ModLoader.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Posts common setup (and client setup on the client) on the mod bus and runs the work they enqueued. */
    public static void setup() {
        // Mods get each event in turn on this thread, while FML dispatches these events to mods in
        // parallel.
        dispatch(new FMLCommonSetupEvent());
        // Setup ends here without the InterModEnqueueEvent, InterModProcessEvent and
        // FMLLoadCompleteEvent that FML posts next.
        if (FMLEnvironment.dist.isClient()) {
            dispatch(new FMLClientSetupEvent());
        }
    }

    /**
     * The game test classes: those annotated {@code @GameTestHolder}, then those listeners add to a
     * RegisterGameTestsEvent posted on the mod bus.
     */
    public static List<Class<?>> gameTestHolders() {
        Set<Class<?>> holders = new LinkedHashSet<>();
        try {
            for (String name : TEST_HOLDERS) {
                holders.add(Class.forName(name, true, ModLoader.class.getClassLoader()));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        holders.addAll(event.getGameTestHolders());
        return List.copyOf(holders);
    }

    private static void dispatch(ParallelDispatchEvent event) {
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        event.runEnqueuedWork();
    }

    private static Path root(URL url, String resource) throws URISyntaxException {
        String spec = url.toString();
        if (spec.startsWith("jar:")) {
            return Path.of(URI.create(spec.substring(4, spec.indexOf("!/"))));
        }
        Path path = Path.of(url.toURI());
        for (int i = resource.split("/").length; i > 0; i--) {
            path = path.getParent();
        }
        return path;
    }

    private static void scan(Path entry, List<String> mods, List<String> subscribers) {
        try {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> files = Files.walk(entry)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, mods, subscribers);
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry file = e.nextElement();
                        if (file.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(file)) {
                                read(in, mods, subscribers);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not scan " + entry, e);
        }
    }

    private static synchronized void read(InputStream in, List<String> mods, List<String> subscribers)
            throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    mods.add(name);
                } else if (SUBSCRIBER.equals(descriptor)) {
                    subscribers.add(name);
                } else if (TEST_HOLDER.equals(descriptor)) {
                    TEST_HOLDERS.add(name);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
