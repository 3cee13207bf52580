// Stand-in for Minecraft's Entity: id, UUID, level, position, motion, rotation, bounding box, tags and persistent data.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Setting the position only replaces the vector and rebuilds the box from the pose's dimensions;
 * Minecraft also moves the entity between chunk sections.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_invulnerability"));

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private Level level;
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19811_;
    public boolean f_19850_ = true;
    public boolean f_19864_;
    public float f_19859_;
    public float f_19860_;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 positionO = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean glowingTag;
    private boolean sprinting;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private final RandomSource random = RandomSource.m_216327_();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData();
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public Packet<ClientGamePacketListener> m_5654_() {
        return null; // the stand-in has no client connection to spawn entities on
    }

    public int m_19879_() {
        return id;
    }

    /** The client's copy of an entity takes the server's id (as the spawn and login packets give it). */
    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    /**
     * Minecraft adds team formatting, a hover event and a UUID insertion here; this gives the bare
     * name.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public boolean m_8077_() {
        return customName != null;
    }

    /** Chat sent to this entity; only players keep it. */
    public void m_213846_(Component message) {
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // ---- position, size and motion

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public RandomSource m_217043_() {
        return random;
    }

    /** Position between the last tick's and the current one, for rendering between ticks. */
    public Vec3 m_20318_(float partialTick) {
        return positionO.m_165921_(position, partialTick);
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public float m_20192_() {
        return m_6431_(pose, m_6972_(pose));
    }

    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public float m_20205_() {
        return m_6972_(pose).f_20377_;
    }

    public float m_20206_() {
        return m_6972_(pose).f_20378_;
    }

    public AABB m_20191_() {
        return bb;
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = m_6972_(pose).m_20384_(position);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20219_(Vec3 pos) {
        m_146884_(pos);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        positionO = position;
        m_146922_(yRot);
        this.xRot = xRot;
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        this.xRot = xRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19864_ = true;
    }

    /** Moves axis by axis (y, x, z); a step whose box would overlap a solid block is dropped, landing on a downward one. */
    public void m_6478_(MoverType type, Vec3 by) {
        double dx = by.f_82479_;
        double dy = by.f_82480_;
        double dz = by.f_82481_;
        AABB box = bb;
        if (dy != 0.0) {
            boolean blocked = level != null && !level.m_45756_(this, box.m_82386_(0.0, dy, 0.0));
            // A move with no vertical part keeps the old ground flag, which Minecraft recomputes
            // every move; there is no step-up, block friction or fall damage.
            onGround = blocked && dy < 0.0;
            dy = blocked ? 0.0 : dy;
        }
        box = box.m_82386_(0.0, dy, 0.0);
        if (dx != 0.0 && level != null && !level.m_45756_(this, box.m_82386_(dx, 0.0, 0.0))) {
            dx = 0.0;
        }
        box = box.m_82386_(dx, 0.0, 0.0);
        if (dz != 0.0 && level != null && !level.m_45756_(this, box.m_82386_(0.0, 0.0, dz))) {
            dz = 0.0;
        }
        m_6034_(position.f_82479_ + dx, position.f_82480_ + dy, position.f_82481_ + dz);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    /**
     * partialTick is ignored and the current rotation used; Minecraft interpolates from last
     * tick's rotation below 1.
     */
    public Vec3 m_20252_(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- state flags

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_146915_(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        this.bb = m_6972_(pose).m_20384_(position);
    }

    public boolean m_20072_() {
        return false; // no fluids in the stand-in level
    }

    public boolean m_20070_() {
        return false;
    }

    public boolean m_20159_() {
        return false; // no vehicles in the stand-in
    }

    public boolean m_146890_() {
        return false;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    /** Sets the entity alight; fire-immune kinds never burn. */
    public void m_20254_(int seconds) {
        // Fire Protection does not shorten the burn here, unlike Minecraft for living entities.
        if (!type.m_20672_()) {
            remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
        }
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    /**
     * Always false; Minecraft compares teams.
     */
    public boolean m_7307_(Entity other) {
        return false;
    }

    // ---- lifecycle

    public void m_8119_() {
        // Only ages the entity, counts fire down and keeps last position and rotation; Minecraft's
        // tick also deals burn and lava damage and removes entities below the world.
        positionO = position;
        f_19859_ = yRot;
        f_19860_ = xRot;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        f_19797_++;
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    /**
     * Creative players' damage passes invulnerability in Minecraft but not here.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(BYPASSES_INVULNERABILITY);
    }

    /**
     * True whenever not invulnerable; Minecraft's base Entity always returns false.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        return !m_6673_(source);
    }

    /**
     * A new object per call; Minecraft returns the level's shared one.
     */
    public DamageSources m_269291_() {
        return new DamageSources();
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
