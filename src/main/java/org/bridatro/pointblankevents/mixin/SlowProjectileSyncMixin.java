/*
 * Holds the firing context, tint, bounce settings and bounce counters of a Point Blank slow
 * projectile, and appends them to the projectile's spawn packet after Point Blank's own fields.
 * The server writes these fields in writeSpawnData and the client reads them back in
 * readSpawnData, so the two methods must list the fields in exactly the same order and with the
 * same encodings. Ordnance state is not kept here. Instead it is reached by casting this to
 * OrdnanceHolder, which the ordnance mixin implements on the same class. The firing gun and the
 * bounce count are never written to the buffer, so they stay on the side that set them.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.GunProjectileContext;
import org.bridatro.pointblankevents.service.OrdnanceHolder;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounceData;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a slow projectile's firing context, tint, bounce settings and ordnance state, and carries
 * them to the client in the projectile's spawn data.
 */
@Mixin(SlowProjectile.class)
public abstract class SlowProjectileSyncMixin implements GunProjectileContext, PhysicalProjectileBounceData {


    /** Empty unless a firing gun was set. */
    @Unique
    private ItemStack pointblankevents$firingGun = ItemStack.f_41583_;

    /** Null when the shot carries no tint. */
    @Unique
    @Nullable
    private BulletTint pointblankevents$firingTint;

    /**
     * Set only through setShotContext. It stays 0 until then, and that value is sent as is.
     */
    @Unique
    private long pointblankevents$magazineId;

    /**
     * -1 means no shot index was set. This field and the three after it are sent shifted up by
     * one, so -1 goes out as 0.
     */
    @Unique
    private int pointblankevents$shotIndex = -1;

    @Unique
    private int pointblankevents$repeatIndex = -1;

    /**
     * Ammo count before the shot. -1 means unknown.
     */
    @Unique
    private int pointblankevents$ammoBeforeShot = -1;

    @Unique
    private int pointblankevents$ammoAfterShot = -1;


    /**
     * The bounce fields below keep their Java defaults until configureBounce runs.
     */
    @Unique
    private float pointblankevents$bounceChance;

    @Unique
    private int pointblankevents$remainingBounces;

    @Unique
    private double pointblankevents$bounceAngleBias;

    @Unique
    private double pointblankevents$bounceScatterDegrees;

    /**
     * Defaults to 1.0, so an unconfigured shot's damage is not scaled.
     */
    @Unique
    private double pointblankevents$bounceDamageMultiplier = 1.0D;

    /**
     * Counts the bounces recorded through recordBounce. It is never sent, so a client-side copy
     * stays at 0.
     */
    @Unique
    private int pointblankevents$bounceCount;

    @Unique
    private int pointblankevents$maxBounceSegments;

    @Unique
    private boolean pointblankevents$slimeBounceAllowed;

    @Unique
    private long pointblankevents$bounceRandomSeed;

    /**
     * Becomes true only in configureBounce. It is sent so the client can tell real settings from
     * the defaults.
     */
    @Unique
    private boolean pointblankevents$bounceConfigured;


    /**
     * Appends the firing-context data after Point Blank's own packet fields.
     */
    @Inject(method = "writeSpawnData", at = @At("TAIL"), remap = false)
    private void pointblankevents$writeDataForClient(@NotNull FriendlyByteBuf buffer, CallbackInfo ci) {
        // Cast to Projectile to reach the vanilla tag and owner methods.
        Projectile self = (Projectile) (Object) this;
        // Only the presence of the bonus tag is sent. The reader adds the tag back when this flag
        // is true.
        buffer.writeBoolean(self.m_19880_().contains("pbevents_bonus_projectile"));

        // The owner goes by network id, -1 when there is none.
        Entity owner = self.m_19749_();
        // An entity id is used because the client has its own entity objects. The reader maps the
        // id back in its own level.
        buffer.writeInt(owner != null ? owner.m_19879_() : -1);
        // A presence flag comes first so the reader knows whether the four tint fields follow.
        buffer.writeBoolean(this.pointblankevents$firingTint != null);
        if (this.pointblankevents$firingTint != null) {
            buffer.writeInt(this.pointblankevents$firingTint.color());
            buffer.writeFloat(this.pointblankevents$firingTint.intensity());
            buffer.m_130130_(this.pointblankevents$firingTint.parts());
            buffer.m_130068_(this.pointblankevents$firingTint.blend());
        }

        // From here on, the fields are written in the fixed order that readDataOnClient expects.
        buffer.m_130103_(this.pointblankevents$magazineId);
        // The +1 shift turns the -1 "unset" value into 0. For example, shotIndex -1 is sent as 0
        // and read back as 0 - 1 = -1.
        buffer.m_130130_(this.pointblankevents$shotIndex + 1);
        buffer.m_130130_(this.pointblankevents$repeatIndex + 1);
        buffer.m_130130_(this.pointblankevents$ammoBeforeShot + 1);
        buffer.m_130130_(this.pointblankevents$ammoAfterShot + 1);
        // remainingBounces and maxBounceSegments are sent as-is, without the +1 shift.
        buffer.writeFloat(this.pointblankevents$bounceChance);
        buffer.m_130130_(this.pointblankevents$remainingBounces);
        buffer.writeDouble(this.pointblankevents$bounceAngleBias);
        buffer.writeDouble(this.pointblankevents$bounceScatterDegrees);
        buffer.writeDouble(this.pointblankevents$bounceDamageMultiplier);
        buffer.m_130130_(this.pointblankevents$maxBounceSegments);
        buffer.writeBoolean(this.pointblankevents$slimeBounceAllowed);
        buffer.writeLong(this.pointblankevents$bounceRandomSeed);
        buffer.writeBoolean(this.pointblankevents$bounceConfigured);

        // Tells the client whether ordnance drives this projectile. The ordnance mixin uses this
        // flag to follow server positions and to ignore local impacts.
        buffer.writeBoolean(((OrdnanceHolder) this).pointblankevents$isOrdnanceControlled());
        ItemStack model = ((OrdnanceHolder) this).pointblankevents$ordnanceModel();
        // Only the item's registry id is sent, not the stack's count or tag data. The id is null
        // when there is no model.
        ResourceLocation modelId = model == null ? null : ForgeRegistries.ITEMS.getKey(model.m_41720_());
        // Presence flag, so the reader knows whether an id follows.
        buffer.writeBoolean(modelId != null);
        if (modelId != null) {
            buffer.m_130085_(modelId);
        }

    }

    /**
     * Reads the fields appended by writeSpawnData, in the same order.
     */
    @Inject(method = "readSpawnData", at = @At("TAIL"), remap = false)
    private void pointblankevents$readDataOnClient(@NotNull FriendlyByteBuf buffer, CallbackInfo ci) {
        // Runs on the client, after Point Blank has read its own fields from the same buffer.
        Projectile self = (Projectile) (Object) this;
        boolean isBonus = buffer.readBoolean();
        if (isBonus) {
            // Restores the bonus tag on the client-side entity.
            self.m_20049_("pbevents_bonus_projectile");
        }

        int ownerId = buffer.readInt();
        if (ownerId != -1) {
            // The owner is looked up in the client level. If that entity is not known there yet,
            // the owner is left unset.
            Entity owner = self.m_9236_().m_6815_(ownerId);
            if (owner != null) {
                self.m_5602_(owner);
            }
        }

        // Reads the tint in the same order it was written: color, intensity, parts, blend. When
        // the flag is false, the tint is cleared.
        this.pointblankevents$firingTint = buffer.readBoolean()
                ? new BulletTint(
                buffer.readInt(),
                buffer.readFloat(),
                buffer.m_130242_(),
                buffer.m_130066_(BulletTint.BlendMode.class)
        )
                : null;

        // Must stay in step with the write order above. A mismatch would shift every field that
        // follows.
        this.pointblankevents$magazineId = buffer.m_130258_();
        // Undoes the writer's +1 shift, so a received 0 becomes -1 again.
        this.pointblankevents$shotIndex = buffer.m_130242_() - 1;
        this.pointblankevents$repeatIndex = buffer.m_130242_() - 1;
        this.pointblankevents$ammoBeforeShot = buffer.m_130242_() - 1;
        this.pointblankevents$ammoAfterShot = buffer.m_130242_() - 1;
        this.pointblankevents$bounceChance = buffer.readFloat();
        // Read without a shift, matching the writer.
        this.pointblankevents$remainingBounces = buffer.m_130242_();
        this.pointblankevents$bounceAngleBias = buffer.readDouble();
        this.pointblankevents$bounceScatterDegrees = buffer.readDouble();
        this.pointblankevents$bounceDamageMultiplier = buffer.readDouble();
        this.pointblankevents$maxBounceSegments = buffer.m_130242_();
        this.pointblankevents$slimeBounceAllowed = buffer.readBoolean();
        this.pointblankevents$bounceRandomSeed = buffer.readLong();
        // bounceCount is not part of the packet, so it keeps its current value here.
        this.pointblankevents$bounceConfigured = buffer.readBoolean();

        ((OrdnanceHolder) this).pointblankevents$setOrdnanceControlled(buffer.readBoolean());
        // A controlled flag and an optional model id follow. When no id was sent, the model is
        // cleared explicitly.
        if (buffer.readBoolean()) {
            // If the registry gives no item for the id, the model is set to null rather than to an
            // empty stack.
            Item model = ForgeRegistries.ITEMS.getValue(buffer.m_130281_());
            ((OrdnanceHolder) this).pointblankevents$setOrdnanceModel(model == null ? null : new ItemStack(model));
        } else {
            ((OrdnanceHolder) this).pointblankevents$setOrdnanceModel(null);
        }

    }


    @Override
    @NotNull
    public ItemStack pointblankevents$getFiringGun() {
        // Returns the stored copy itself. Callers get no fresh copy.
        return this.pointblankevents$firingGun;
    }

    /**
     * Accepts a stack that the caller may keep changing, which is why it is copied.
     */
    @Override
    public void pointblankevents$setFiringGun(@NotNull ItemStack gun) {
        // Copy on the way in so later changes to the passed stack do not reach this projectile.
        this.pointblankevents$firingGun = gun.m_41777_();
    }

    /**
     * Returns null when the shot carries no tint.
     */
    @Override
    @Nullable
    public BulletTint pointblankevents$getFiringTint() {
        return this.pointblankevents$firingTint;
    }

    @Override
    public void pointblankevents$setFiringTint(@Nullable BulletTint tint) {
        // The tint is kept by reference, unlike the firing gun, which is copied.
        this.pointblankevents$firingTint = tint;
    }

    /**
     * Zero until setShotContext is called.
     */
    @Override
    public long pointblankevents$getMagazineId() {
        return this.pointblankevents$magazineId;
    }

    /**
     * -1 until setShotContext supplies an index.
     */
    @Override
    public int pointblankevents$getShotIndex() {
        return this.pointblankevents$shotIndex;
    }

    /**
     * -1 until setShotContext supplies an index.
     */
    @Override
    public int pointblankevents$getRepeatIndex() {
        return this.pointblankevents$repeatIndex;
    }

    /**
     * -1 until setShotContext supplies a count.
     */
    @Override
    public int pointblankevents$getAmmoBeforeShot() {
        return this.pointblankevents$ammoBeforeShot;
    }

    /**
     * -1 until setShotContext supplies a count.
     */
    @Override
    public int pointblankevents$getAmmoAfterShot() {
        return this.pointblankevents$ammoAfterShot;
    }

    /**
     * Sets all five shot fields together and leaves the bounce fields untouched.
     */
    @Override
    public void pointblankevents$setShotContext(
            long magazineId,
            int shotIndex,
            int repeatIndex,
            int ammoBefore,
            int ammoAfter
    ) {
        // Values are stored as given, and -1 keeps its "unset" meaning for the +1 wire shift.
        this.pointblankevents$magazineId = magazineId;
        this.pointblankevents$shotIndex = shotIndex;
        this.pointblankevents$repeatIndex = repeatIndex;
        this.pointblankevents$ammoBeforeShot = ammoBefore;
        this.pointblankevents$ammoAfterShot = ammoAfter;
    }

    /**
     * Replaces every bounce setting and marks the shot as configured. It does not reset
     * bounceCount.
     */
    @Override
    public void pointblankevents$configureBounce(
            float chance,
            int remainingBounces,
            double angleBias,
            double scatterDegrees,
            double damageMultiplier,
            int maxSegments,
            boolean slimeBounceAllowed,
            long randomSeed
    ) {
        // Values are stored unchecked. The writer sends remainingBounces and maxSegments as given.
        this.pointblankevents$bounceChance = chance;
        this.pointblankevents$remainingBounces = remainingBounces;
        this.pointblankevents$bounceAngleBias = angleBias;
        this.pointblankevents$bounceScatterDegrees = scatterDegrees;
        this.pointblankevents$bounceDamageMultiplier = damageMultiplier;
        this.pointblankevents$maxBounceSegments = maxSegments;
        this.pointblankevents$slimeBounceAllowed = slimeBounceAllowed;
        this.pointblankevents$bounceRandomSeed = randomSeed;
        // Only this method sets the flag to true.
        this.pointblankevents$bounceConfigured = true;
    }

    /**
     * False until configureBounce runs, or until a packet with the flag set is read.
     */
    @Override
    public boolean pointblankevents$isBounceConfigured() {
        return this.pointblankevents$bounceConfigured;
    }

    /**
     * Stored chance, returned unchanged.
     */
    @Override
    public float pointblankevents$getBounceChance() {
        return this.pointblankevents$bounceChance;
    }

    /**
     * Counts down through recordBounce and stops at 0.
     */
    @Override
    public int pointblankevents$getRemainingBounces() {
        return this.pointblankevents$remainingBounces;
    }

    /**
     * Stored angle bias, returned unchanged.
     */
    @Override
    public double pointblankevents$getBounceAngleBias() {
        return this.pointblankevents$bounceAngleBias;
    }

    /**
     * Scatter angle in degrees, returned unchanged.
     */
    @Override
    public double pointblankevents$getBounceScatterDegrees() {
        return this.pointblankevents$bounceScatterDegrees;
    }

    /**
     * The configured multiplier, whether or not a bounce has happened. Compare it with
     * getActiveBounceDamageMultiplier.
     */
    @Override
    public double pointblankevents$getBounceDamageMultiplier() {
        return this.pointblankevents$bounceDamageMultiplier;
    }

    /**
     * Reflects only bounces recorded on this side.
     */
    @Override
    public int pointblankevents$getBounceCount() {
        return this.pointblankevents$bounceCount;
    }

    /**
     * Stored segment limit, returned unchanged.
     */
    @Override
    public int pointblankevents$getMaxBounceSegments() {
        return this.pointblankevents$maxBounceSegments;
    }

    /**
     * Stored flag, returned unchanged.
     */
    @Override
    public boolean pointblankevents$isSlimeBounceAllowed() {
        return this.pointblankevents$slimeBounceAllowed;
    }

    /**
     * Seed stored by configureBounce and sent to the client.
     */
    @Override
    public long pointblankevents$getBounceRandomSeed() {
        return this.pointblankevents$bounceRandomSeed;
    }

    /**
     * Always counts the bounce, but only spends a ricochet when asked and when one is left. For
     * example, with 2 remaining and consumeRicochetBounce true the count goes to 1; at 0 it stays
     * 0 while bounceCount still rises.
     */
    @Override
    public void pointblankevents$recordBounce(boolean consumeRicochetBounce) {
        // Incremented first, so even a bounce that spends no ricochet is counted.
        this.pointblankevents$bounceCount++;
        if (consumeRicochetBounce && this.pointblankevents$remainingBounces > 0) {
            this.pointblankevents$remainingBounces--;
        }
    }

    /**
     * For example, with multiplier 0.5 this returns 1.0 before any bounce and 0.5 after one or
     * more. The factor is applied once, not compounded for each bounce.
     */
    @Override
    public double pointblankevents$getActiveBounceDamageMultiplier() {
        return this.pointblankevents$bounceCount > 0 ? this.pointblankevents$bounceDamageMultiplier : 1.0D;
    }
}
