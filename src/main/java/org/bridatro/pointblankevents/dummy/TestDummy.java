/*
 * Implements a stationary target entity that tallies the damage it takes and shows the tallies in
 * a synced two-line text readout. noteIncomingShot stores a region and crit flag that the next
 * recordDamage consumes. recordDamage opens or extends a burst and bumps both the burst and
 * lifetime counters. The death override then closes the burst, stores the time to kill and
 * messages a killing player. On the server the tick override turns the entity toward the nearest
 * player and rebuilds the readout, while the death-tick override counts f_20919_ up to the
 * animation plus respawn delay and then revives the dummy in place. Lifetime counters, respawn
 * delay, look and equipment go to and come from the entity's compound tag.
 */
package org.bridatro.pointblankevents.dummy;

import java.util.Locale;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;

/**
 * A stationary training target that records the damage it takes.
 *
 * <p>The dummy does not move, turns to face the nearest player, keeps a
 * two-line readout of its health and the current damage burst, reports
 * kills to the killer and stands back up after a configurable delay,
 * keeping its equipment and position.
 */
public class TestDummy extends LivingEntity {

    /**
     * Base value given in createAttributes to the same attribute that setMaxHealth later changes.
     */
    public static final float DEFAULT_HEALTH = 100.0F;
    /**
     * Upper clamp used by setMaxHealth; the lower clamp is 1.
     */
    public static final float MAX_HEALTH = 1_000_000.0F;

    /** Default delay before reviving, in ticks (3s). */
    public static final int DEFAULT_RESPAWN_TICKS = 60;
    /**
     * Cap applied by setRespawnDelayTicks: 6000 ticks, or 300 s at the 20 ticks per second the
     * readout divides by.
     */
    public static final int MAX_RESPAWN_TICKS = 6000;
    /** Sentinel: the dummy does not respawn. */
    public static final int RESPAWN_OFF = -1;

    /**
     * Ticks spent down before the respawn delay starts. healthLine, reportKill and m_6153_ all add
     * it to respawnDelayTicks, so the default total is 20 + 60 = 80 ticks, or 4 s.
     */
    private static final int DEATH_ANIMATION_TICKS = 20;
    /** Idle gap after which a damage burst counts as finished. */
    private static final int IDLE_RESET_TICKS = 40;
    /**
     * The readout is rebuilt on every 2nd server tick, ten times a second.
     */
    private static final int READOUT_INTERVAL_TICKS = 2;
    /**
     * Facing is updated on every 4th tick, and only while the dummy is alive.
     */
    private static final int FACE_INTERVAL_TICKS = 4;
    /**
     * Search radius in blocks for the nearest-player lookup; with nobody in range the dummy keeps
     * its last yaw.
     */
    private static final double FACE_RANGE = 32.0;

    /**
     * Returned by m_6431_ for every pose and size.
     */
    private static final float EYE_HEIGHT = 1.62F;

    /**
     * Synced byte holding the DummyLook index; m_7380_ saves the look by its id string instead.
     */
    private static final EntityDataAccessor<Byte> DATA_LOOK =
        SynchedEntityData.m_135353_(TestDummy.class, EntityDataSerializers.f_135027_);
    /**
     * Synced text made of two lines joined by a newline; only refreshReadout writes it after
     * setup.
     */
    private static final EntityDataAccessor<String> DATA_READOUT =
        SynchedEntityData.m_135353_(TestDummy.class, EntityDataSerializers.f_135030_);

    /**
     * Two hand slots and, below, four armour slots, both starting empty and addressed by
     * EquipmentSlot index in m_6844_ and m_8061_.
     */
    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);

    /**
     * Ticks to wait after the death animation before reviving; RESPAWN_OFF hands death over to the
     * base handling in m_6153_.
     */
    private int respawnDelayTicks = DEFAULT_RESPAWN_TICKS;

    // ── current burst (consecutive hits without more than 2s of idle) ──
    private long burstFirstTick = -1L;
    /**
     * Game time of the latest hit. A gap of more than IDLE_RESET_TICKS before the next hit starts
     * a new burst. This field and burstFirstTick stay -1 until the first hit.
     */
    private long burstLastTick = -1L;
    private double burstDamage;
    private int burstHits;
    private int burstHeadshots;
    private int burstCrits;
    /**
     * Ticks from the burst's first hit to the death, or -1 while the burst has not killed.
     */
    private int burstKillTicks = -1;
    /**
     * True before any hit and after a death, a revive or resetCounters; while it is true, the next
     * hit opens a fresh burst.
     */
    private boolean burstClosed = true;

    // ── lifetime counters since the last reset ──
    private double totalDamage;
    private int totalHits;
    private int totalHeadshots;
    private int totalCrits;
    private int deaths;
    /**
     * Shortest time to kill in ticks since the last reset, or -1 while there is none.
     */
    private int bestKillTicks = -1;

    // ── the pending hit: region and crit flag of the shot about to land ──
    @Nullable
    private HitRegion pendingRegion;
    /**
     * Crit flag for the next hit; recordDamage clears it once used.
     */
    private boolean pendingCrit;

    public TestDummy(@NotNull EntityType<? extends TestDummy> type, @NotNull Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    /**
     * Builds on the LivingEntity base set: the health attribute gets DEFAULT_HEALTH, f_22278_ gets
     * 1.0 and f_22279_ gets 0.0.
     */
    public static @NotNull AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, DEFAULT_HEALTH)
            .m_22268_(Attributes.f_22278_, 1.0)
            .m_22268_(Attributes.f_22279_, 0.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starts with the ZOMBIE look and an empty readout; the text fills in on the first server
        // refresh.
        this.f_19804_.m_135372_(DATA_LOOK, DummyLook.ZOMBIE.index());
        this.f_19804_.m_135372_(DATA_READOUT, "");
    }

    public @NotNull DummyLook look() {
        return DummyLook.byIndex(this.f_19804_.m_135370_(DATA_LOOK));
    }

    public void setLook(@NotNull DummyLook look) {
        this.f_19804_.m_135381_(DATA_LOOK, look.index());
    }

    /** The two readout lines: health, then the current burst. */
    public @NotNull String readout() {
        return this.f_19804_.m_135370_(DATA_READOUT);
    }

    public int respawnDelayTicks() {
        return this.respawnDelayTicks;
    }

    /** Takes ticks; a negative value turns respawning off. */
    public void setRespawnDelayTicks(int ticks) {
        // Examples: 10000 becomes 6000 and -5 becomes -1. 0 revives as soon as the 20-tick death
        // animation ends.
        this.respawnDelayTicks = ticks < 0 ? RESPAWN_OFF : Math.min(ticks, MAX_RESPAWN_TICKS);
    }

    public void setMaxHealth(float health) {
        // A null instance means the attribute is absent, and then nothing changes.
        AttributeInstance max = this.m_21051_(Attributes.f_22276_);
        if (max == null) {
            return;
        }
        // Clamps into 1..MAX_HEALTH, so 0 becomes 1 and 2,000,000 becomes 1,000,000.
        max.m_22100_(Mth.m_14036_(health, 1.0F, MAX_HEALTH));
        // Also sets current health to the new maximum, so any change leaves the dummy at full
        // health.
        this.m_21153_(this.m_21233_());
    }

    // ── hit capture -------------------------------------------------------

    /** Remembers the region and crit flag of the next hit for {@link #recordDamage}. */
    void noteIncomingShot(@NotNull HitRegion region, boolean critical) {
        // Replaces any earlier note that no recorded hit has used yet.
        this.pendingRegion = region;
        this.pendingCrit = critical;
    }

    /** Adds a landed hit to the current burst and the lifetime counters. */
    void recordDamage(float effective) {
        // Zero or negative amounts change nothing, not even the pending note, which then carries
        // over to the next landed hit.
        if (effective <= 0.0F) {
            return;
        }

        long now = this.m_9236_().m_46467_();
        // Example: hits at ticks 100 and 140 share a burst, but a hit at 141 after one at 100
        // opens a new one, as does any hit after a death or reset.
        if (this.burstClosed || this.burstFirstTick < 0L || now - this.burstLastTick > IDLE_RESET_TICKS) {
            this.startBurst(now);
        }

        this.burstLastTick = now;
        this.burstDamage += effective;
        this.burstHits++;
        this.totalDamage += effective;
        this.totalHits++;

        // Region and crit are used once per recorded hit, so a hit with no fresh note counts as
        // neither headshot nor crit.
        HitRegion region = this.pendingRegion;
        this.pendingRegion = null;
        if (region == HitRegion.HEAD) {
            this.burstHeadshots++;
            this.totalHeadshots++;
        }
        if (this.pendingCrit) {
            this.burstCrits++;
            this.totalCrits++;
        }
        this.pendingCrit = false;

        // Updates the synced text at once instead of waiting for the next even tick.
        this.refreshReadout();
    }

    /**
     * Resets only the burst fields; lifetime totals keep growing.
     */
    private void startBurst(long now) {
        this.burstFirstTick = now;
        this.burstLastTick = now;
        this.burstDamage = 0.0;
        this.burstHits = 0;
        this.burstHeadshots = 0;
        this.burstCrits = 0;
        this.burstKillTicks = -1;
        this.burstClosed = false;
    }

    /**
     * Clears the burst, lifetime and pending-hit state. The respawn delay, look, maximum health
     * and equipment stay as they are.
     */
    public void resetCounters() {
        this.burstClosed = true;
        this.burstFirstTick = -1L;
        this.burstLastTick = -1L;
        this.burstDamage = 0.0;
        this.burstHits = 0;
        this.burstHeadshots = 0;
        this.burstCrits = 0;
        this.burstKillTicks = -1;
        this.totalDamage = 0.0;
        this.totalHits = 0;
        this.totalHeadshots = 0;
        this.totalCrits = 0;
        this.deaths = 0;
        this.bestKillTicks = -1;
        this.pendingRegion = null;
        this.pendingCrit = false;
        // A downed dummy is revived, which also refreshes the readout; a living one is refilled to
        // full health.
        if (this.m_21224_()) {
            // "Reset" means clean slate: stand up now, not after the countdown.
            this.reviveDummy();
        } else {
            this.m_21153_(this.m_21233_());
            this.refreshReadout();
        }
    }

    // ── getters for the info panel ----------------------------------------

    public double totalDamage() {
        return this.totalDamage;
    }

    public int totalHits() {
        return this.totalHits;
    }

    public int totalHeadshots() {
        return this.totalHeadshots;
    }

    public int totalCrits() {
        return this.totalCrits;
    }

    public int deaths() {
        return this.deaths;
    }

    /**
     * -1 means no kill has been recorded since the last reset.
     */
    public int bestKillTicks() {
        return this.bestKillTicks;
    }

    /** Ongoing burst, or the last closed one; NaN until its hits span more than one tick. */
    public double burstDps() {
        // Example: 30 damage from hits at ticks 100 and 110 spans 10 ticks, or 0.5 s, giving 60
        // DPS. A single hit spans 0 ticks and yields NaN.
        long span = this.burstLastTick - this.burstFirstTick;
        return span > 0L ? this.burstDamage / (span / 20.0) : Double.NaN;
    }

    public double burstDamage() {
        return this.burstDamage;
    }

    public int burstHits() {
        return this.burstHits;
    }

    // ── ticking -----------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Health is back while the death animation runs: stand up.
        if (this.f_20919_ > 0 && this.m_21223_() > 0.0F) {
            // This runs before the client return, so both sides clear the death state once health
            // is back, as after reviveDummy or resetCounters.
            this.standUp();
        }

        // Everything below runs only on the server: velocity, facing and the readout.
        if (this.m_9236_().f_46443_) {
            return;
        }

        // The dummy never moves.
        this.m_20256_(Vec3.f_82478_);

        if (this.m_6084_() && this.f_19797_ % FACE_INTERVAL_TICKS == 0) {
            faceNearestPlayer();
        }

        // The readout is also rebuilt while down, so the countdown in healthLine keeps moving.
        if (this.f_19797_ % READOUT_INTERVAL_TICKS == 0) {
            this.refreshReadout();
        }
    }

    private void faceNearestPlayer() {
        // Nearest player within FACE_RANGE blocks, or null.
        Player player = this.m_9236_().m_45930_(this, FACE_RANGE);
        if (player == null) {
            return;
        }

        double dx = player.m_20185_() - this.m_20185_();
        double dz = player.m_20189_() - this.m_20189_();
        // The atan2 angle is measured from +X in degrees, and subtracting 90 gives a yaw where 0
        // faces +Z. Example: a player due +Z gives atan2(1, 0) = 90°, so yaw 0.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        this.m_146922_(yaw);
        // Two more rotation fields get the same angle, so all three agree.
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    private void refreshReadout() {
        String readout = this.buildReadout();
        // Skips the write when the text has not changed.
        if (!readout.equals(this.f_19804_.m_135370_(DATA_READOUT))) {
            this.f_19804_.m_135381_(DATA_READOUT, readout);
        }
    }

    private @NotNull String buildReadout() {
        // Example: "80 / 100", a newline, then "20 dmg | 1 hit".
        return this.healthLine() + "\n" + this.burstLine();
    }

    private @NotNull String healthLine() {
        if (this.m_21224_()) {
            if (this.respawnDelayTicks < 0) {
                return "down";
            }
            // Ticks left = 20 + delay - ticks down. With the default 60 and f_20919_ at 50 that is
            // 30 ticks, shown as "up in 1.5s"; it never goes below 0.
            int remaining = Math.max(0, DEATH_ANIMATION_TICKS + this.respawnDelayTicks - this.f_20919_);
            return String.format(Locale.ROOT, "down - up in %.1fs", remaining / 20.0);
        }
        // Example output: 75 / 100, or 62.5 / 100.
        return number(this.m_21223_()) + " / " + number(this.m_21233_());
    }

    private @NotNull String burstLine() {
        // startBurst zeroes the hit count just before recordDamage adds one, so "ready" shows only
        // before the first hit and after resetCounters. A closed burst keeps its figures on show
        // until the next hit.
        if (this.burstHits == 0) {
            return "ready";
        }
        StringBuilder line = new StringBuilder();
        // Time to kill appears only for a burst that ended in a death.
        if (this.burstKillTicks >= 0) {
            line.append(String.format(Locale.ROOT, "ttk %.2fs | ", this.burstKillTicks / 20.0));
        }
        double dps = this.effectiveBurstDps();
        if (!Double.isNaN(dps)) {
            line.append(number(dps)).append(" dps | ");
        }
        line.append(number(this.burstDamage)).append(" dmg | ");
        line.append(this.burstHits).append(this.burstHits == 1 ? " hit" : " hits");
        if (this.burstHeadshots > 0) {
            line.append(" | ").append(this.burstHeadshots).append(" hs");
        }
        if (this.burstCrits > 0) {
            line.append(" | ").append(this.burstCrits).append(" crit");
        }
        return line.toString();
    }

    /** With a kill on the books, DPS is burst damage over the time to kill. */
    private double effectiveBurstDps() {
        // Example: 100 damage with a 40-tick kill gives 100 / 2.0 = 50 DPS. A kill in the same
        // tick as the first hit gives 0 here and falls back to burstDps.
        if (this.burstKillTicks > 0) {
            return this.burstDamage / (this.burstKillTicks / 20.0);
        }
        return this.burstDps();
    }

    // ── death -------------------------------------------------------------

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.deaths++;
        // Only an open burst gets a time to kill. A death while the burst is closed, with no hit
        // recorded since, only raises the death count.
        if (this.burstFirstTick >= 0L && !this.burstClosed) {
            // Example: first hit at tick 1000 and death at 1030 give 30 ticks, shown as 1.50s.
            this.burstKillTicks = (int) (this.m_9236_().m_46467_() - this.burstFirstTick);
            if (this.bestKillTicks < 0 || this.burstKillTicks < this.bestKillTicks) {
                this.bestKillTicks = this.burstKillTicks;
            }
        }
        // Closing the burst makes the first hit after the revive open a new one.
        this.burstClosed = true;
        this.refreshReadout();
        this.reportKill(source);
    }

    private void reportKill(@NotNull DamageSource source) {
        // Only a ServerPlayer behind the source gets a message; any other source ends here.
        if (!(source.m_7639_() instanceof ServerPlayer killer)) {
            return;
        }

        StringBuilder text = new StringBuilder("Dummy down");
        if (this.burstKillTicks >= 0) {
            text.append(String.format(Locale.ROOT, " in %.2fs", this.burstKillTicks / 20.0));
        }
        text.append(" - ").append(number(this.burstDamage)).append(" damage over ")
            .append(this.burstHits).append(this.burstHits == 1 ? " hit" : " hits");
        if (this.burstHeadshots > 0) {
            text.append(" (").append(this.burstHeadshots).append(" headshot")
                .append(this.burstHeadshots == 1 ? ")" : "s)");
        }
        double dps = this.effectiveBurstDps();
        if (!Double.isNaN(dps)) {
            text.append(", ").append(number(dps)).append(" dps");
        }
        // Adds the total downtime of 20 + delay ticks; the default reads "back up in 4.0s".
        if (this.respawnDelayTicks >= 0) {
            text.append(String.format(Locale.ROOT, " - back up in %.1fs",
                (DEATH_ANIMATION_TICKS + this.respawnDelayTicks) / 20.0));
        }

        killer.m_213846_(Component.m_237113_(text.toString()));
    }

    /** Counts through the death animation and the respawn delay, then revives;
     *  with respawning off the base death handling runs instead. */
    @Override
    protected void m_6153_() {
        // With respawning off, the base handling runs and this override never revives.
        if (this.respawnDelayTicks < 0) {
            super.m_6153_();
            return;
        }

        // The counter advances on both sides, but only the server revives.
        this.f_20919_++;
        // With the default delay, the revive comes when f_20919_ reaches 80.
        if (!this.m_9236_().f_46443_ && this.f_20919_ >= DEATH_ANIMATION_TICKS + this.respawnDelayTicks) {
            this.reviveDummy();
        }
    }

    private void reviveDummy() {
        this.standUp();
        // Cleared the same way m_6469_ clears it before each hit.
        this.f_19802_ = 0;
        this.m_21153_(this.m_21233_());
        this.m_6703_(null);
        this.m_6598_(null);
        // Clear effects and fire carried over from the death.
        this.m_21219_();
        this.m_20095_();
        // The next hit starts a new burst; the burst that ended in death stays on the readout
        // until then.
        this.burstClosed = true;

        if (this.m_9236_() instanceof ServerLevel levelServer) {
            // Twelve particles at mid height, spread 0.25, 0.4 and 0.25 blocks, with zero speed.
            levelServer.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5,
                this.m_20189_(), 12, 0.25, 0.4, 0.25, 0.0);
        }

        this.refreshReadout();
    }

    private void standUp() {
        // Zeroing the death counter stops the check at the top of m_8119_ from firing again, so
        // standing up happens once per revive.
        this.f_20919_ = 0;
        this.f_20890_ = false;
        this.f_20916_ = 0;
        if (!this.m_9236_().f_46443_) {
            // The pose is changed only on the server.
            this.m_20124_(Pose.STANDING);
        }
    }

    /** No invulnerability window between hits: every shot counts. */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Set before the base call so that call sees no active window.
        this.f_19802_ = 0;
        return super.m_6469_(source, amount);
    }

    /** Ignores a fixed set of damage types on top of the base checks. */
    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        // The base immunities are checked first; the tag and type checks below only add more
        // cases.
        if (super.m_6673_(source)) {
            return true;
        }
        return source.m_269533_(DamageTypeTags.f_268549_)
            || source.m_269533_(DamageTypeTags.f_268745_)
            || source.m_269533_(DamageTypeTags.f_268581_)
            || source.m_269533_(DamageTypeTags.f_268419_)
            || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268585_)
            || source.m_276093_(DamageTypes.f_268469_)
            || source.m_276093_(DamageTypes.f_268576_)
            || source.m_276093_(DamageTypes.f_268441_)
            || source.m_276093_(DamageTypes.f_268752_);
    }

    // ── physics overrides ---------------------------------------------------
    // The dummy stays where it was placed.

    @Override
    public void m_147240_(double strength, double x, double z) {
        // No knockback.
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Not pushed.
    }

    @Override
    public void m_7023_(@NotNull Vec3 input) {
        // Ignores the input and zeroes velocity, so this never shifts the dummy.
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    protected void m_6138_() {
        // Pushes nothing.
    }

    @Override
    public boolean m_6094_() {
        // Cannot be pushed.
        return false;
    }

    @Override
    public boolean m_20068_() {
        // No gravity.
        return true;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, @NotNull DamageSource source) {
        // No fall damage.
        return false;
    }

    @Override
    protected float m_6431_(
        @NotNull Pose pose,
        @NotNull EntityDimensions dimensions
    ) {
        // Player eye height.
        return EYE_HEIGHT;
    }

    // ── appearance -------------------------------------------------------

    @Override
    public @NotNull ResourceLocation m_5743_() {
        return BuiltInLootTables.f_78712_;
    }

    @Override
    public boolean m_6149_() {
        // No experience drop.
        return false;
    }

    @Override
    public int m_213860_() {
        // Returns 0 in every case.
        return 0;
    }

    @Override
    public @NotNull Iterable<ItemStack> m_6168_() {
        // Returns the live list, not a copy.
        return this.armorItems;
    }

    @Override
    public @NotNull ItemStack m_6844_(@NotNull EquipmentSlot slot) {
        // The slot type picks the list and the slot index picks the position within it.
        return switch (slot.m_20743_()) {
            case HAND -> this.handItems.get(slot.m_20749_());
            case ARMOR -> this.armorItems.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(
        @NotNull EquipmentSlot slot,
        @NotNull ItemStack stack
    ) {
        switch (slot.m_20743_()) {
            case HAND -> this.handItems.set(slot.m_20749_(), stack);
            case ARMOR -> this.armorItems.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public @NotNull HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ── persistence -------------------------------------------------------

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // Burst state is not saved, so a reloaded dummy's readout shows ready until it is hit.
        super.m_7380_(tag);
        tag.m_128359_("Look", this.look().id());
        tag.m_128405_("RespawnDelay", this.respawnDelayTicks);
        tag.m_128347_("TotalDamage", this.totalDamage);
        tag.m_128405_("TotalHits", this.totalHits);
        tag.m_128405_("TotalHeadshots", this.totalHeadshots);
        tag.m_128405_("TotalCrits", this.totalCrits);
        tag.m_128405_("Deaths", this.deaths);
        // -1 is stored as well; loading also uses -1 when the key is missing.
        tag.m_128405_("BestKillTicks", this.bestKillTicks);
        tag.m_128365_("ArmorItems", saveItems(this.armorItems));
        tag.m_128365_("HandItems", saveItems(this.handItems));
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // An unknown or missing id keeps the current look, which is ZOMBIE for a new entity.
        DummyLook look = DummyLook.byId(tag.m_128461_("Look"));
        if (look != null) {
            this.setLook(look);
        }
        // A missing key keeps the field's default of 60 ticks.
        if (tag.m_128441_("RespawnDelay")) {
            this.respawnDelayTicks = tag.m_128451_("RespawnDelay");
        }
        this.totalDamage = tag.m_128459_("TotalDamage");
        this.totalHits = tag.m_128451_("TotalHits");
        this.totalHeadshots = tag.m_128451_("TotalHeadshots");
        this.totalCrits = tag.m_128451_("TotalCrits");
        this.deaths = tag.m_128451_("Deaths");
        this.bestKillTicks = tag.m_128441_("BestKillTicks") ? tag.m_128451_("BestKillTicks") : -1;
        // 10 = compound tag type
        loadItems(tag.m_128437_("ArmorItems", 10), this.armorItems);
        loadItems(tag.m_128437_("HandItems", 10), this.handItems);
        // Rebuilds the text from the loaded totals and health.
        this.refreshReadout();
    }

    private static @NotNull ListTag saveItems(@NotNull NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            // An empty stack saves as an empty compound, which keeps each slot's place in the
            // list.
            list.add(stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag()));
        }
        return list;
    }

    private static void loadItems(@NotNull ListTag list, @NotNull NonNullList<ItemStack> into) {
        // Stops at the shorter of the two lists: extra saved entries are ignored, and slots with
        // no saved entry keep their current stack.
        for (int i = 0; i < into.size() && i < list.size(); i++) {
            into.set(i, ItemStack.m_41712_(list.m_128728_(i)));
        }
    }

    private static @NotNull String number(double value) {
        // Whole numbers print without decimals and others with one decimal, e.g. 12.0 gives 12 and
        // 12.25 gives 12.3; Locale.ROOT keeps the decimal point a dot.
        return value == Math.rint(value)
            ? String.format(Locale.ROOT, "%.0f", value)
            : String.format(Locale.ROOT, "%.1f", value);
    }
}
