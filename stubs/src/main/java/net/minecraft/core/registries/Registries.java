// Stand-in for Minecraft's Registries: the keys naming each registry the mod refers to.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public final class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    public static final ResourceKey<Registry<LootItemFunctionType>> f_257015_ = key("loot_function_type");
    public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type");
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }
}
