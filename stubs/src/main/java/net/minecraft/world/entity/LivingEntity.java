// Stand-in for Minecraft's LivingEntity: health, attributes, mob effects, equipment, and damage through Forge's events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_armor"));
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    protected boolean f_20890_;
    public int f_20916_;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        supplier.baseValues().forEach((attribute, base) -> attributes.put(attribute, new AttributeInstance(attribute, base)));
        this.health = m_21233_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        // Forge adds its own attributes to this base set; the set here holds only these five.
        return new AttributeSupplier.Builder()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health, absorption and death time are saved here; Minecraft also saves attributes,
        // active effects and more.
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            this.health = tag.m_128457_("Health");
        }
        this.absorptionAmount = tag.m_128457_("AbsorptionAmount");
        this.f_20919_ = tag.m_128451_("DeathTime");
    }

    // ---- attributes

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute + " on " + this);
        }
        return instance.m_22135_();
    }

    public int m_21230_() {
        return (int) Math.floor(valueOrZero(Attributes.f_22284_));
    }

    private double valueOrZero(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? 0.0 : instance.m_22135_();
    }

    // ---- health

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) {
            return;
        }
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + event.getAmount());
        }
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        // Minecraft also makes an entity on a climbable block unpushable; this stub does not.
        return m_6084_() && !m_5833_();
    }

    // ---- damage

    /** Attack event, invulnerability window, then the hurt path; true when the hit was taken. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        // Damage types tagged to bypass the cooldown still meet this window here, whereas
        // Minecraft lets them through as fresh hits.
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
        }
        Entity direct = source.m_7640_();
        // Knockback also applies here on a top-up hit inside the window; Minecraft knocks back
        // only on a fresh hit.
        if (direct != null && direct != this) {
            m_147240_(0.4, direct.m_20185_() - m_20185_(), direct.m_20189_() - m_20189_());
        }
        if (source.m_7639_() instanceof Player player) {
            lastHurtByPlayer = player;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** Hurt event, armour, resistance and absorption, damage event, then the health loss. */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) {
            return;
        }
        amount = hurt.getAmount();
        if (!source.m_269533_(BYPASSES_ARMOR)) {
            amount = CombatRules.m_19272_(amount, (float) m_21230_(), (float) valueOrZero(Attributes.f_22285_));
        }
        // Resistance applies here to every source and no protection enchantments follow; Minecraft
        // skips it for sources tagged to bypass effects or resistance, then reduces damage by
        // armour protection enchantments.
        MobEffectInstance resistance = activeEffects.get(MobEffects.f_19606_);
        if (resistance != null) {
            amount = Math.max(amount * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F, 0.0F);
        }
        float absorbed = Math.min(amount, absorptionAmount);
        absorptionAmount -= absorbed;
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) {
            return;
        }
        m_21153_(health - damage.getAmount());
    }

    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        // No loot is dropped on death here, unlike Minecraft, which drops the death loot at this
        // point.
        f_20890_ = true;
        m_20124_(Pose.DYING);
    }

    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }

    public void m_6598_(Player player) {
        this.lastHurtByPlayer = player;
    }

    public boolean m_21254_() {
        return false; // no shields raised in the stand-in
    }

    public void m_147240_(double strength, double x, double z) {
        // Forge's knockback event is not posted here, so listeners cannot change or cancel the
        // push as they can in Forge.
        strength *= 1.0 - valueOrZero(Attributes.f_22278_);
        if (strength <= 0.0) {
            return;
        }
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength)
                : motion.f_82480_, motion.f_82481_ / 2.0 - push.f_82481_);
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Falls never hurt here; Minecraft computes damage from the distance and multiplier and
        // hurts the entity.
        return false;
    }

    // ---- ticking and movement

    @Override
    public void m_8119_() {
        super.m_8119_();
        detectEquipmentUpdates();
        if (f_19802_ > 0) {
            f_19802_--;
        }
        if (f_20916_ > 0) {
            f_20916_--;
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        tickEffects();
        if (m_21224_()) {
            m_6153_();
        } else {
            m_7023_(Vec3.f_82478_);
            m_6138_();
        }
    }

    private void tickEffects() {
        for (MobEffectInstance instance : activeEffects.values().toArray(new MobEffectInstance[0])) {
            if (!instance.m_19552_(this)) {
                activeEffects.remove(instance.m_19544_());
            }
        }
    }

    /**
     * Moves by the current motion, which ground friction then slows, and is on the ground when a solid block is
     * right below. No gravity: living entities stay at the height they were placed, even over empty space.
     */
    public void m_7023_(Vec3 input) {
        Vec3 motion = m_20184_().m_82549_(input);
        if (motion.m_82556_() > 1.0E-7) {
            m_6478_(MoverType.SELF, motion);
        }
        m_6853_(!m_9236_().m_45756_(this, m_20191_().m_82386_(0.0, -0.05, 0.0)));
        m_20334_(motion.f_82479_ * 0.546, 0.0, motion.f_82481_ * 0.546);
    }

    protected void m_6138_() {
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // ---- mob effects

    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectInstance current = activeEffects.get(instance.m_19544_());
        // No Forge effect events are posted and the effect's attribute modifiers are not applied
        // here, unlike Minecraft when an effect is added.
        if (current == null) {
            activeEffects.put(instance.m_19544_(), instance);
            return true;
        }
        return current.m_19558_(instance);
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    // ---- equipment

    public abstract Iterable<ItemStack> m_6168_();

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm m_5737_();

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Each slot whose stack changed (item, count or tag) since the last tick: Forge's equipment change event, then the
     * old stack's attribute modifiers for that slot come off and the new stack's go on.
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            if (now.m_41720_() == last.m_41720_() && now.m_41613_() == last.m_41613_()
                    && Objects.equals(now.m_41783_(), last.m_41783_())) {
                continue;
            }
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
            last.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.get(attribute);
                if (instance != null) {
                    instance.m_22120_(modifier.m_22209_());
                }
            });
            now.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.get(attribute);
                if (instance != null) {
                    instance.m_22120_(modifier.m_22209_());
                    instance.m_22118_(modifier);
                }
            });
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    // ---- drops

    public ResourceLocation m_5743_() {
        ResourceLocation id = EntityType.m_20613_(m_6095_());
        return new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    public boolean m_6149_() {
        return true;
    }

    public int m_213860_() {
        return 0;
    }
}
