/*
 * Declares the mod's tag keys for entity types, items and blocks, with one holder per registry.
 * Each holder builds its keys once, in its static initializer, through a private helper that puts
 * every name in the pointblankevents namespace of that holder's registry. A key only names a tag,
 * and its entries are read from data tag files, so these fields can be compared or tested against
 * but hold no members themselves.
 */
package org.bridatro.pointblankevents.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

/**
 * Holds custom minecraft tags that this mod needs.
 *
 */
public class PBETags {

    /**
     * An enum with no constants cannot be instantiated, so it only holds the entity-type tag keys;
     * the item and block holders below follow the same pattern.
     */
    public enum EntityTypes {
        ;

        public static final TagKey<EntityType<?>> BULLET_LIFESTEAL_BLACKLIST;
        public static final TagKey<EntityType<?>> BULLET_PIERCING_BLACKLIST;
        public static final TagKey<EntityType<?>> CRIT_IMMUNE_BLACKLIST;

        @NotNull
        private static TagKey<EntityType<?>> tag(@NotNull final String name) {
            // Called only from the static block below, once for each field.
            return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("pointblankevents", name));
        }

        /**
         * The fields are blank finals, so each must be assigned exactly once here; the block runs
         * when the holder is initialized, on the first read of any of its fields.
         */
        static
        {
            BULLET_LIFESTEAL_BLACKLIST = tag("bullet_lifesteal_blacklist");
            BULLET_PIERCING_BLACKLIST = tag("bullet_piercing_blacklist");
            CRIT_IMMUNE_BLACKLIST = tag("crit_immune_blacklist");
        }
    }

    public enum Items {
        ;

        public static final TagKey<Item> PIERCING_BLACKLIST;
        public static final TagKey<Item> WALLBANG_BLACKLIST;
        public static final TagKey<Item> RICOCHET_BLACKLIST;
        public static final TagKey<Item> CHAIN_BLACKLIST;
        public static final TagKey<Item> REFLECTION_BLACKLIST;
        public static final TagKey<Item> ENVIRONMENT_INTERACTION_BLACKLIST;

        /// Weapon category tags.
        public static final TagKey<Item> PISTOLS;
        public static final TagKey<Item> SMGS_PDWS;
        public static final TagKey<Item> ASSAULT_RIFLES_CARBINES;
        public static final TagKey<Item> BATTLE_RIFLES_DMRS;
        public static final TagKey<Item> SNIPER_RIFLES_PRECISION;
        public static final TagKey<Item> SHOTGUNS;
        public static final TagKey<Item> MACHINE_GUNS_MINIGUNS;
        public static final TagKey<Item> LAUNCHERS_HEAVY;

        @NotNull
        private static TagKey<Item> tag(@NotNull final String name) {
            return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("pointblankevents", name));
        }

        static
        {
            PIERCING_BLACKLIST = tag("piercing_blacklist");
            WALLBANG_BLACKLIST = tag("wallbang_blacklist");
            RICOCHET_BLACKLIST = tag("ricochet_blacklist");
            CHAIN_BLACKLIST = tag("chain_blacklist");
            REFLECTION_BLACKLIST = tag("reflection_blacklist");
            ENVIRONMENT_INTERACTION_BLACKLIST = tag("environment_interaction_blacklist");

            // The weapon category keys are separate tags from the blacklists above and are built
            // the same way.
            PISTOLS = tag("pistols");
            SMGS_PDWS = tag("smgs_pdws");
            ASSAULT_RIFLES_CARBINES = tag("assault_rifles_carbines");
            BATTLE_RIFLES_DMRS = tag("battle_rifles_dmrs");
            SNIPER_RIFLES_PRECISION = tag("sniper_rifles_precision");
            SHOTGUNS = tag("shotguns");
            MACHINE_GUNS_MINIGUNS = tag("machine_guns_miniguns");
            LAUNCHERS_HEAVY = tag("launchers_heavy");
        }
    }

    public enum Blocks {
        ;

        public static final TagKey<Block> WALLBANG_BLACKLIST;

        @NotNull
        private static TagKey<Block> tag(@NotNull final String name) {
            return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("pointblankevents", name));
        }

        static
        {
            // This shares its name with the item wallbang blacklist but lives in the block
            // registry, so the two are separate tags whose entries are listed independently.
            WALLBANG_BLACKLIST = tag("wallbang_blacklist");
        }
    }
}
