// Stand-in for PointBlank's SlowProjectile: a physical round that flies along a trajectory and hits what it meets.
package com.vicmatskiv.pointblank.entity;

import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.item.HurtingItem;
import com.vicmatskiv.pointblank.registry.EntityRegistry;
import com.vicmatskiv.pointblank.util.DirectAttackTrajectory;
import com.vicmatskiv.pointblank.util.Trajectory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public class SlowProjectile extends Projectile implements ProjectileLike {
    public HurtingItem hurtingItem;
    private Trajectory<?> trajectory;
    private HitResult hitScanTarget;
    private float speed = 3.0F;
    private double gravity;
    private int life;
    private int lifetime = 200;
    private final List<Effect> activeAttachedEffects = new ArrayList<>();

    public SlowProjectile(EntityType<? extends SlowProjectile> type, Level level) {
        super(type, level);
    }

    public int getLife() {
        return life;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public double getGravity() {
        return gravity;
    }

    public Trajectory<?> getTrajectory() {
        return trajectory;
    }

    public ItemStack getItem() {
        return hurtingItem == null ? ItemStack.f_41583_ : new ItemStack(hurtingItem);
    }

    @Override
    public List<Effect> getActiveAttachedEffects() {
        return activeAttachedEffects;
    }

    @Override
    public void launchAtLookTarget(LivingEntity player, double inaccuracy, long seed) {
        Random random = new Random(seed);
        Vec3 direction = player.m_20252_(1.0F).m_82520_(random.nextGaussian() * inaccuracy * 0.1,
                random.nextGaussian() * inaccuracy * 0.1, random.nextGaussian() * inaccuracy * 0.1).m_82541_();
        launch(direction);
    }

    @Override
    public void launchAtTargetEntity(LivingEntity player, HitResult hitResult, Entity targetEntity) {
        this.hitScanTarget = hitResult;
        Vec3 aim = hitResult.m_82450_().m_82546_(m_20182_());
        launch(aim.m_82553_() < 1.0e-6 ? player.m_20252_(1.0F) : aim.m_82541_());
    }

    private void launch(Vec3 direction) {
        Vec3 velocity = direction.m_82490_(speed);
        m_20256_(velocity);
        trajectory = new DirectAttackTrajectory(m_20182_(), velocity, gravity);
    }

    @Override
    public void m_8119_() {
        if (++life > lifetime) {
            m_146870_();
            return;
        }
        if (trajectory == null) {
            trajectory = new DirectAttackTrajectory(m_20182_(), m_20184_(), gravity);
        }
        Vec3 start = m_20182_();
        trajectory.tick();
        Vec3 end = start.m_82549_(trajectory.getDeltaMovement());
        HitResult hit = findHit(start, end);
        if (hit != null) {
            m_146884_(hit.m_82450_());
            m_6532_(hit);
            return;
        }
        m_146884_(end);
    }

    private HitResult findHit(Vec3 start, Vec3 end) {
        Level level = m_9236_();
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 reach = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        HitResult best = blockHit.m_6662_() == HitResult.Type.MISS ? null : blockHit;
        double bestDistance = start.m_82557_(reach);
        for (Entity entity : level.m_6249_(this, new AABB(start, reach).m_82400_(1.0), this::m_5603_)) {
            Optional<Vec3> point = entity.m_20191_().m_82400_(0.3).m_82371_(start, reach);
            if (point.isPresent() && start.m_82557_(point.get()) <= bestDistance) {
                bestDistance = start.m_82557_(point.get());
                best = new EntityHitResult(entity, point.get());
            }
        }
        if (hitScanTarget != null && start.m_82557_(hitScanTarget.m_82450_()) <= bestDistance) {
            best = hitScanTarget;
        }
        return best;
    }

    public boolean m_5603_(Entity entity) {
        return entity != m_19749_() && entity.m_6084_() && entity.m_6087_();
    }

    public void m_6532_(HitResult hitResult) {
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) hitResult);
        } else if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) hitResult);
        }
        if (!m_9236_().f_46443_) {
            m_146870_();
        }
    }

    public void m_5790_(EntityHitResult entityHitResult) {
        if (m_9236_().f_46443_ || hurtingItem == null) {
            return;
        }
        if (hurtingItem.getExplosion() != null) {
            hurtingItem.explodeProjectile(this);
        } else {
            LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
            hurtingItem.hurtEntity(owner, entityHitResult, this, owner == null ? ItemStack.f_41583_ : owner.m_21205_());
        }
    }

    public void m_8060_(BlockHitResult blockHitResult) {
        if (!m_9236_().f_46443_ && hurtingItem != null && hurtingItem.getExplosion() != null) {
            hurtingItem.explodeProjectile(this);
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
    }

    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeBoolean(hurtingItem != null);
        if (hurtingItem != null) {
            buffer.m_130085_(ForgeRegistries.ITEMS.getKey(hurtingItem));
        }
        buffer.writeFloat(speed);
        buffer.writeDouble(gravity);
        buffer.writeInt(lifetime);
    }

    public void readSpawnData(FriendlyByteBuf buffer) {
        if (buffer.readBoolean()) {
            Item item = ForgeRegistries.ITEMS.getValue(buffer.m_130281_());
            hurtingItem = item instanceof HurtingItem h ? h : null;
        }
        speed = buffer.readFloat();
        gravity = buffer.readDouble();
        lifetime = buffer.readInt();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        life = tag.m_128451_("life");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("life", life);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public static class Builder implements EntityBuilder<SlowProjectile.Builder, SlowProjectile> {
        private final HurtingItem item;
        private final float speed;
        private final double gravity;
        private final int lifetime;

        public Builder(HurtingItem item, float speed, double gravity, int lifetime) {
            this.item = item;
            this.speed = speed;
            this.gravity = gravity;
            this.lifetime = lifetime;
        }

        @Override
        public SlowProjectile build(Level level) {
            SlowProjectile projectile = new SlowProjectile(EntityRegistry.SLOW_PROJECTILE, level);
            projectile.hurtingItem = item;
            projectile.speed = speed;
            projectile.gravity = gravity;
            projectile.lifetime = lifetime;
            return projectile;
        }
    }
}
