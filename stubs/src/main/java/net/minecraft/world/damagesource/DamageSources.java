// Stand-in for Minecraft's DamageSources: makes damage sources of the registered vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Builds a new source per call; Minecraft caches fixed ones.
 */
public class DamageSources {
    private final Registry<DamageType> damageTypes = new Registry<>(Registries.f_268580_);

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(damageTypes.m_203636_(key)
                .orElseThrow(() -> new IllegalStateException("Missing damage type " + key.m_135782_())), direct, causing);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /**
     * Minecraft uses player_explosion when both are non-null.
     */
    public DamageSource m_269093_(Entity direct, Entity causing) {
        return source(DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource m_269425_() {
        return source(DamageTypes.MAGIC, null, null);
    }
}
