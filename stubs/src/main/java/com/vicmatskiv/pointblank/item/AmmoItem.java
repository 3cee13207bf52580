// Stand-in for PointBlank's AmmoItem: ammunition that loads guns and may launch a physical projectile.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.entity.EntityBuilder;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class AmmoItem extends HurtingItem implements ExplosionProvider {
    private final EntityBuilder<?, ?> entityBuilder;
    private final long craftingDuration;

    public AmmoItem(Item.Properties properties, AmmoItem.Builder builder) {
        super(properties, builder);
        this.craftingDuration = (long) ItemBuilder.num(builder.json, "craftingDuration", 500);
        this.entityBuilder = builder.json.get("projectile") instanceof JsonObject p
                ? new SlowProjectile.Builder(this, (float) ItemBuilder.num(p, "speed", 3.0),
                        ItemBuilder.num(p, "gravity", 0.02), (int) ItemBuilder.num(p, "lifetime", 200))
                : null;
    }

    public boolean createsProjectiles() {
        return entityBuilder != null;
    }

    public long getCraftingDuration() {
        return craftingDuration;
    }

    public ProjectileLike createProjectile(LivingEntity player, double posX, double posY, double posZ) {
        if (entityBuilder == null) {
            return null;
        }
        ProjectileLike projectile = (ProjectileLike) entityBuilder.build(player.m_9236_());
        if (projectile instanceof net.minecraft.world.entity.projectile.Projectile p) {
            p.m_5602_(player);
            p.m_6034_(posX, posY, posZ);
        }
        return projectile;
    }

    public static class Builder extends HurtingItem.Builder<AmmoItem.Builder> {
        @Override
        public AmmoItem.Builder withJsonObject(JsonObject obj) {
            super.withJsonObject(obj);
            return this;
        }

        public AmmoItem build() {
            return new AmmoItem(new Item.Properties(), this);
        }
    }
}
