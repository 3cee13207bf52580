// Stand-in for PointBlank's EffectBuilder: builds an effect for a firing context.
package com.vicmatskiv.pointblank.client.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public interface EffectBuilder<T extends EffectBuilder<T, E>, E extends Effect> {
    E build(EffectBuilder.Context context);

    class Context {
        private final LivingEntity shooter;
        private final ItemStack itemStack;
        private final HitResult hitResult;

        public Context(LivingEntity shooter, ItemStack itemStack, HitResult hitResult) {
            this.shooter = shooter;
            this.itemStack = itemStack;
            this.hitResult = hitResult;
        }

        public Vec3 getStartPosition() {
            return shooter == null ? null : shooter.m_146892_();
        }

        public HitResult getHitResult() {
            return hitResult;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }
    }
}
