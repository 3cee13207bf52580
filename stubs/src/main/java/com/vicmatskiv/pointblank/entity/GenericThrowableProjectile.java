// Stand-in for PointBlank's GenericThrowableProjectile: a thrown item that arcs under gravity and bursts on impact or fuse.
package com.vicmatskiv.pointblank.entity;

import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.item.HurtingItem;
import com.vicmatskiv.pointblank.registry.EntityRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GenericThrowableProjectile extends Projectile implements ProjectileLike {
    private ItemStack item = ItemStack.f_41583_;
    private float gravity = 0.05F;
    private int maxLifetimeTicks = 60;
    private final List<Effect> activeAttachedEffects = new ArrayList<>();

    public GenericThrowableProjectile(EntityType<? extends GenericThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setMaxLifetimeTicks(int maxLifetimeTicks) {
        this.maxLifetimeTicks = maxLifetimeTicks;
    }

    public void doDiscard() {
        if (!m_9236_().f_46443_ && item.m_41720_() instanceof HurtingItem hurting) {
            hurting.explodeProjectile(this);
        }
        m_146870_();
    }

    @Override
    public List<Effect> getActiveAttachedEffects() {
        return activeAttachedEffects;
    }

    @Override
    public void launchAtLookTarget(LivingEntity player, double inaccuracy, long seed) {
        Random random = new Random(seed);
        m_20256_(player.m_20252_(1.0F).m_82520_(random.nextGaussian() * inaccuracy * 0.1, 0.1,
                random.nextGaussian() * inaccuracy * 0.1).m_82490_(1.5));
    }

    @Override
    public void launchAtTargetEntity(LivingEntity player, HitResult hitResult, Entity targetEntity) {
        m_20256_(hitResult.m_82450_().m_82546_(m_20182_()).m_82541_().m_82490_(1.5));
    }

    @Override
    public void m_8119_() {
        if (f_19797_++ >= maxLifetimeTicks) {
            doDiscard();
            return;
        }
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        BlockHitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            m_146884_(hit.m_82450_());
            m_8060_(hit);
            return;
        }
        m_146884_(end);
        m_20256_(m_20184_().m_82520_(0.0, -gravity, 0.0));
    }

    public void m_8060_(BlockHitResult blockHitResult) {
        m_20256_(Vec3.f_82478_);
    }

    public void m_5790_(EntityHitResult entityHitResult) {
        doDiscard();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        maxLifetimeTicks = tag.m_128451_("fuse");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("fuse", maxLifetimeTicks);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public static class Builder implements EntityBuilder<GenericThrowableProjectile.Builder, GenericThrowableProjectile> {
        private final HurtingItem item;
        private final float gravity;
        private final int fuse;

        public Builder(HurtingItem item, float gravity, int fuse) {
            this.item = item;
            this.gravity = gravity;
            this.fuse = fuse;
        }

        @Override
        public GenericThrowableProjectile build(Level level) {
            GenericThrowableProjectile projectile = new GenericThrowableProjectile(EntityRegistry.THROWABLE, level);
            projectile.item = new ItemStack(item);
            projectile.gravity = gravity;
            projectile.maxLifetimeTicks = fuse;
            return projectile;
        }
    }
}
