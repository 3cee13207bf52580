// Stand-in for Minecraft's BuiltInRegistries: the item and entity type registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_);

    private BuiltInRegistries() {
    }
}
