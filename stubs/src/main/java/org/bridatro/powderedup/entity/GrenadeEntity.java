// Stand-in for one of PowderedUp's grenade entities: a live grenade that a shot may set off.
package org.bridatro.powderedup.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.bridatro.powderedup.api.explosion.DetonatableExplosive;

public class GrenadeEntity extends Entity implements DetonatableExplosive {
    public GrenadeEntity(EntityType<? extends GrenadeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeShotDetonated() {
        return true;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
