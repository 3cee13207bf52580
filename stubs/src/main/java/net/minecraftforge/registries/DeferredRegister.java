// Stand-in for Forge's DeferredRegister: collects entries and registers them when RegisterEvent is posted.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>((ForgeRegistry<B>) registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<?> registryKey, String modid) {
        return new DeferredRegister<>(ForgeRegistry.forKey(registryKey), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent");
        }
        RegistryObject<I> object = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modid, name), registry);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(object.getId())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        // Every RegisterEvent triggers these entries, whatever registry the event is for. Forge
        // registers them only on the event for this register's own registry.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> addEntries());
    }

    @SuppressWarnings("unchecked")
    private void addEntries() {
        if (registered) {
            return;
        }
        registered = true;
        entries.forEach((object, supplier) -> {
            T value = supplier.get();
            registry.register(object.getId(), value);
            ((RegistryObject<Object>) (RegistryObject<?>) object).bind(value);
        });
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }
}
