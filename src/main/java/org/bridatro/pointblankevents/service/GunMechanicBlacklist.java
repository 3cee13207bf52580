/*
 * Decides whether a gun stack, an entity's type or a block state is excluded from a bullet
 * mechanic (piercing, lifesteal, crit immunity, wallbang, ricochet, chain, reflection, environment
 * interaction). Each check tests membership in its own tag from PBETags. A null input answers
 * false, so callers can pass an absent target without checking it first.
 */
package org.bridatro.pointblankevents.service;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBETags;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * checks.
 */
public enum GunMechanicBlacklist {
    ;

    public static boolean isPiercingBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.PIERCING_BLACKLIST);
    }

    public static boolean isPiercingEntityBlacklisted(Entity entity) {
        return isTagged(entity, PBETags.EntityTypes.BULLET_PIERCING_BLACKLIST);
    }

    public static boolean isLifestealBlacklisted(Entity entity) {
        return isTagged(entity, PBETags.EntityTypes.BULLET_LIFESTEAL_BLACKLIST);
    }

    public static boolean isCritImmuneBlacklisted(Entity entity) {
        return isTagged(entity, PBETags.EntityTypes.CRIT_IMMUNE_BLACKLIST);
    }

    public static boolean isWallbangBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.WALLBANG_BLACKLIST);
    }

    /**
     * A null state answers false; otherwise the state's own tag membership decides.
     */
    public static boolean isWallbangBlockBlacklisted(@Nullable BlockState state) {
        return state != null && state.m_204336_(PBETags.Blocks.WALLBANG_BLACKLIST);
    }

    public static boolean isRicochetBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.RICOCHET_BLACKLIST);
    }

    public static boolean isChainBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.CHAIN_BLACKLIST);
    }

    public static boolean isReflectionBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.REFLECTION_BLACKLIST);
    }

    public static boolean isEnvironmentInteractionBlacklisted(ItemStack gun) {
        return isTagged(gun, PBETags.Items.ENVIRONMENT_INTERACTION_BLACKLIST);
    }

    /**
     * Used by every gun check: a null stack answers false, and the stack must pass its second
     * condition as well as the tag test.
     */
    private static boolean isTagged(@Nullable ItemStack stack, @NotNull TagKey<Item> tag) {
        return stack != null && !stack.m_41619_() && stack.m_204117_(tag);
    }

    /**
     * Tests the entity's type rather than the entity itself, so every entity of a tagged type is
     * treated the same.
     */
    private static boolean isTagged(@Nullable Entity entity, @NotNull TagKey<EntityType<?>> tag) {
        return entity != null && entity.m_6095_().m_204039_(tag);
    }
}
