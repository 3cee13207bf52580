// Stand-in for Forge's ForgeRegistries: the registries the mod looks values up in.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Only these seven of Forge's registries are here, each looked up by its id path alone, without a
 * namespace.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.named("block");
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.named("item");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.named("mob_effect");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.named("sound_event");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.named("entity_type");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = ForgeRegistry.named("particle_type");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = ForgeRegistry.named("attribute");
}
