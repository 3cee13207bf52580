package org.bridatro.pointblankevents.pickup;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/**
 * A dropped pickup orb. Once armed it looks for an eligible player
 * in pickup range, glides towards them and, when close enough, is
 * collected and reported to {@link CombatRuleHandler#onOrbCollected}.
 * Without a target it falls and slides to a stop. It vanishes when
 * its lifetime runs out.
 */
public class PickupOrb extends Entity {

    /**
     * Colour and size are synced entity data so the client can draw each orb; the values
     * registered in m_8097_ match OrbDrop's defaults.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(PickupOrb.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.m_135353_(PickupOrb.class, EntityDataSerializers.f_135029_);

    /** How often, in ticks, an orb without a target searches for one. */
    private static final int SEARCH_INTERVAL_TICKS = 5;
    /** A kept target is dropped only beyond this multiple of its pickup range, so a player at the rim does not flicker the pull on and off. */
    private static final double HYSTERESIS = 1.35;
    /** Close enough to take. */
    private static final double COLLECT_DISTANCE = 0.7;
    /** Acceleration toward the target per tick. */
    private static final double PULL_ACCELERATION = 0.06;
    /** Top speed of the pull. */
    private static final double PULL_MAX_SPEED = 0.55;
    /** Downward acceleration per tick while falling. */
    private static final double GRAVITY = 0.045;
    /**
     * Horizontal decay per tick on the ground; vertical speed is zeroed there.
     */
    private static final double GROUND_FRICTION = 0.72;
    /** Horizontal decay while falling. */
    private static final double AIR_DRAG = 0.985;
    /** The height on the player, as a fraction of its height, that the orb flies at. */
    private static final double TARGET_EYE_FRACTION = 0.6;

    /**
     * These fields are server-side state. They are saved and loaded with the entity but never
     * synced, so the client knows nothing of kind, owner or arming.
     */
    private @Nullable ResourceLocation kind;
    private @Nullable UUID owner;
    private int lifetimeTicks = 600;
    private int armTicks = OrbDrop.DEFAULT_ARM_TICKS;
    private boolean shared;
    private int age;

    /** The player the orb is currently pulled towards. */
    private @Nullable Player target;

    private double lerpTargetX;
    private double lerpTargetY;
    private double lerpTargetZ;
    private int lerpSteps;

    public PickupOrb(@NotNull EntityType<? extends PickupOrb> type, @NotNull Level level) {
        super(type, level);
        this.f_19850_ = false;
    }

    /** Called before the orb is added to the level. */
    public void configure(@NotNull OrbDrop drop, @Nullable UUID owner) {
        this.kind = drop.kind();
        this.owner = owner;
        this.lifetimeTicks = drop.lifetimeTicks();
        this.armTicks = drop.armTicks();
        this.shared = drop.shared();
        this.f_19804_.m_135381_(DATA_COLOR, drop.color());
        this.f_19804_.m_135381_(DATA_SIZE, drop.size());
    }

    public @Nullable ResourceLocation kind() {
        return kind;
    }

    /** 0xRRGGBB. */
    public int color() {
        return this.f_19804_.m_135370_(DATA_COLOR);
    }

    public float size() {
        return this.f_19804_.m_135370_(DATA_SIZE);
    }

    /**
     * Age counts ticks since spawn and is saved with the entity, so arming and lifetime carry over
     * a reload.
     */
    public boolean armed() {
        return age >= armTicks;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_COLOR, 0xFFD166);
        this.f_19804_.m_135372_(DATA_SIZE, 0.3F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.age++;

        // The client only interpolates towards positions the server reports. Targeting, collection
        // and removal happen on the server alone.
        if (this.m_9236_().f_46443_) {
            followTheServer();
            return;
        }

        // A null kind discards the orb at once. With a lifetime of 600, the orb is discarded on
        // its 601st server tick.
        if (this.kind == null || this.age > this.lifetimeTicks) {
            this.m_146870_();
            return;
        }

        // Until armed, target stays null, so a fresh orb always falls first.
        if (armed()) {
            updateTarget();
        }
        if (this.target != null) {
            pullTowards(this.target);
            // The distance is measured before this tick's move. Returning skips the move for an
            // orb that is already removed.
            if (this.m_20182_().m_82554_(targetPoint(this.target)) <= COLLECT_DISTANCE) {
                collect(this.target);
                return;
            }
        } else {
            fall();
        }
        // Both branches end in this one move, so block collision applies to the pull as well as to
        // the fall.
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    /** Client side: moves a step towards the last position the server reported. */
    private void followTheServer() {
        // With no pending update the orb stays put; the client runs no physics of its own.
        if (this.lerpSteps <= 0) {
            return;
        }
        this.m_6034_(
                this.m_20185_() + (this.lerpTargetX - this.m_20185_()) / this.lerpSteps,
                this.m_20186_() + (this.lerpTargetY - this.m_20186_()) / this.lerpSteps,
                this.m_20189_() + (this.lerpTargetZ - this.m_20189_()) / this.lerpSteps);
        this.lerpSteps--;
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.lerpTargetX = x;
        this.lerpTargetY = y;
        this.lerpTargetZ = z;
        // Steps are held to 1..2, so the client catches up within two ticks whatever the packet
        // asks. The teleport flag is ignored.
        this.lerpSteps = Math.max(1, Math.min(2, steps));
    }

    /**
     * Keeps the current target while it stays eligible; otherwise
     * searches, every {@link #SEARCH_INTERVAL_TICKS} ticks, for the
     * nearest eligible player within their pickup range.
     */
    private void updateTarget() {
        if (this.target != null && stillEligible(this.target)) {
            return;
        }
        this.target = null;
        // Adding the entity id staggers the searches, so orbs spawned on the same tick do not all
        // query the level on the same tick.
        if ((this.age + this.m_19879_()) % SEARCH_INTERVAL_TICKS != 0) {
            return;
        }
        // The query box uses the largest possible pickup range; each candidate is then checked
        // against its own range.
        List<Player> nearby = this.m_9236_().m_45976_(Player.class,
                this.m_20191_().m_82400_(maxPickupRange()));
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : nearby) {
            if (!mayCollect(player)) {
                continue;
            }
            double distance = this.m_20182_().m_82554_(targetPoint(player));
            // The strict comparison keeps the first player found when two are equally close.
            if (distance <= rangeOf(player) && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        this.target = best;
    }

    /** The kept target keeps the pull longer than the search admits, so a player pausing at the range boundary does not stutter the glide. */
    private boolean stillEligible(@NotNull Player player) {
        // With a range of 4, a new target is admitted at 4 blocks but kept until 5.4. The level
        // check drops a player who has left this level.
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_9236_() == this.m_9236_()
                && mayCollect(player)
                && this.m_20182_().m_82554_(targetPoint(player)) <= rangeOf(player) * HYSTERESIS;
    }

    /** Living non-spectators only; unless shared, only the owner (if any). */
    private boolean mayCollect(@NotNull Player player) {
        if (player.m_5833_() || !player.m_6084_()) {
            return false;
        }
        return this.shared || this.owner == null || this.owner.equals(player.m_20148_());
    }

    private double rangeOf(@NotNull Player player) {
        // A negative attribute value counts as zero range, so that player is only picked when
        // exactly on the target point.
        return Math.max(0.0, player.m_21133_(PBEventAttributes.PICKUP_RANGE.get()));
    }

    private @NotNull
    Vec3 targetPoint(@NotNull Player player) {
        // For a 1.8-block-tall player this aims 1.08 above the feet.
        return player.m_20182_().m_82520_(0.0, player.m_20206_() * TARGET_EYE_FRACTION, 0.0);
    }

    private void pullTowards(@NotNull Player player) {
        Vec3 toPlayer = targetPoint(player).m_82546_(this.m_20182_());
        double distance = toPlayer.m_82553_();
        // Avoids dividing by a near-zero distance when the orb is already on the point.
        if (distance < 1.0E-4) {
            return;
        }
        // The pull has a length of exactly PULL_ACCELERATION and is added to the current velocity,
        // so the orb curves in rather than snapping.
        Vec3 pull = toPlayer.m_82490_(PULL_ACCELERATION / distance);
        Vec3 velocity = this.m_20184_().m_82549_(pull);
        if (velocity.m_82553_() > PULL_MAX_SPEED) {
            velocity = velocity.m_82541_().m_82490_(PULL_MAX_SPEED);
        }
        this.m_20256_(velocity);
    }

    private void fall() {
        Vec3 velocity = this.m_20184_();
        if (this.m_20096_()) {
            velocity = new Vec3(velocity.f_82479_ * GROUND_FRICTION, 0.0, velocity.f_82481_ * GROUND_FRICTION);
        } else {
            velocity = new Vec3(velocity.f_82479_ * AIR_DRAG, velocity.f_82480_ - GRAVITY, velocity.f_82481_ * AIR_DRAG);
        }
        this.m_20256_(velocity);
    }

    private void collect(@NotNull Player player) {
        ResourceLocation collected = this.kind;
        // The kind is read into a local and the orb removed before the handler runs.
        this.m_146870_();
        if (collected != null) {
            CombatRuleHandler.onOrbCollected(player, collected);
        }
    }

    /** Search radius: the pickup range attribute's maximum, or 16 when it is not a ranged attribute. */
    private static double maxPickupRange() {
        // The search box covers the attribute's maximum value, so no player's own range can exceed
        // it.
        return PBEventAttributes.PICKUP_RANGE.get() instanceof RangedAttribute ranged
                ? ranged.m_147362_()
                : 16.0;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // A tag without Kind leaves kind null, and the orb discards itself on its next server
        // tick.
        this.kind = tag.m_128441_("Kind") ? ResourceLocation.m_135820_(tag.m_128461_("Kind")) : null;
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.lifetimeTicks = tag.m_128451_("Lifetime");
        this.armTicks = tag.m_128451_("Arm");
        this.shared = tag.m_128471_("Shared");
        this.age = tag.m_128451_("Age");
        // Restored values are applied as saved, without passing through OrbDrop's clamps.
        this.f_19804_.m_135381_(DATA_COLOR, tag.m_128451_("Color"));
        this.f_19804_.m_135381_(DATA_SIZE, tag.m_128457_("Size"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        if (this.kind != null) {
            tag.m_128359_("Kind", this.kind.toString());
        }
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128405_("Lifetime", this.lifetimeTicks);
        tag.m_128405_("Arm", this.armTicks);
        tag.m_128379_("Shared", this.shared);
        tag.m_128405_("Age", this.age);
        tag.m_128405_("Color", color());
        tag.m_128350_("Size", size());
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet lets the client build this mod entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

}
