// Stand-in for Forge's RegistryObject: a named entry of a DeferredRegister, filled at registration.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ForgeRegistry<? super T> registry;
    private volatile T value;

    RegistryObject(ResourceLocation id, ForgeRegistry<? super T> registry) {
        this.id = id;
        this.registry = registry;
    }

    void bind(T registered) {
        value = registered;
    }

    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() {
        ResourceKey registryKey = registry.registryKey();
        // Registries made through named have no key until forKey names one, so this throws for
        // them, where Forge's getKey does not throw.
        if (registryKey == null) {
            throw new IllegalStateException("Registry " + registry.name() + " has no registry key");
        }
        return (ResourceKey<T>) ResourceKey.m_135785_(registryKey, id);
    }

    @Override
    public String toString() {
        return "RegistryObject{" + id + "}";
    }
}
