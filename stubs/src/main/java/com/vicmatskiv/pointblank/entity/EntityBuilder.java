// Stand-in for PointBlank's EntityBuilder: makes the entity an item launches.
package com.vicmatskiv.pointblank.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public interface EntityBuilder<T extends EntityBuilder<T, E>, E extends Entity> {
    E build(Level level);
}
