// Stand-in for PointBlank's GunItem: a gun built from its JSON definition that fires, reloads and aims.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.vicmatskiv.pointblank.Enableable;
import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.attachment.AttachmentHost;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.feature.Feature;
import com.vicmatskiv.pointblank.feature.FeatureProvider;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.feature.RecoilFeature;
import com.vicmatskiv.pointblank.feature.SoundFeature;
import com.vicmatskiv.pointblank.network.HitScanFireResponsePacket;
import com.vicmatskiv.pointblank.network.Network;
import com.vicmatskiv.pointblank.registry.ItemRegistry;
import com.vicmatskiv.pointblank.util.HitScan;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class GunItem extends HurtingItem implements FeatureProvider, AttachmentHost, Enableable {
    private static final String AMMO_TAG = "ammo";
    private static final String FIRE_MODE_TAG = "fmid";
    private static final String AIMING_TAG = "aim";

    private final JsonObject definition;
    private final int rpm;
    private final int maxAmmoCapacity;
    private final int pelletCount;
    private final double pelletSpread;
    private final List<String> compatibleAmmoNames;
    private final List<String> compatibleAttachmentNames;
    private final List<Feature> features = new ArrayList<>();
    private final FireModeFeature fireModeFeature;
    private final double viewRecoilAmplitude;
    private final int viewRecoilMaxPitch;
    private final long viewRecoilDuration;
    private final double gunRecoilInitialAmplitude;
    private final double gunRecoilRateOfAmplitudeDecay;
    private final double gunRecoilInitialAngularFrequency;
    private final double gunRecoilRateOfFrequencyIncrease;
    private final double gunRecoilPitchMultiplier;
    private final long gunRecoilDuration;
    private final int shotsPerRecoil;
    private final long recoilRandomizationDuration;
    private final boolean sustainedRecoilEnabled;
    private final double sustainedRecoilPitchIncrement;
    private final double sustainedRecoilPosYIncrement;
    private final double sustainedRecoilPosZIncrement;
    private final double sustainedRecoilYawMultiplier;
    private final double sustainedRecoilPitchCap;
    private final double sustainedRecoilPosYCap;
    private final double sustainedRecoilPosZCap;
    private final boolean sustainedRecoilOnAim;
    private final long sustainedRecoilDecayTime;
    private final double shakeRecoilAmplitude;
    private final double shakeRecoilSpeed;
    private final double shakeDecay;
    private final long shakeRecoilDuration;
    private final double inaccuracy;
    private final double inaccuracyAiming;
    private final double inaccuracySprinting;

    public enum FirePhase {
        PREPARING,
        FIRING,
        HIT_SCAN_ACQUIRED,
        FLYING,
        HIT_TARGET
    }

    public enum ReloadPhase {
        PREPARING,
        RELOADING,
        COMPLETING
    }

    public GunItem(Item.Properties properties, GunItem.Builder builder) {
        super(properties, builder);
        JsonObject d = builder.json;
        this.definition = d;
        this.rpm = (int) ItemBuilder.num(d, "rpm", 600);
        this.maxAmmoCapacity = (int) ItemBuilder.num(d, "maxAmmoCapacity", 30);
        this.pelletCount = (int) ItemBuilder.num(d, "pellets", 1);
        this.pelletSpread = ItemBuilder.num(d, "pelletSpread", 1.0);
        this.compatibleAmmoNames = ItemBuilder.strings(d, "compatibleAmmo");
        this.compatibleAttachmentNames = ItemBuilder.strings(d, "compatibleAttachments");
        this.viewRecoilAmplitude = ItemBuilder.num(d, "viewRecoilAmplitude", 1.0);
        this.viewRecoilMaxPitch = (int) ItemBuilder.num(d, "viewRecoilMaxPitch", 20);
        this.viewRecoilDuration = (long) ItemBuilder.num(d, "viewRecoilDuration", 100);
        this.gunRecoilInitialAmplitude = ItemBuilder.num(d, "gunRecoilInitialAmplitude", 0.3);
        this.gunRecoilRateOfAmplitudeDecay = ItemBuilder.num(d, "gunRecoilRateOfAmplitudeDecay", 0.8);
        this.gunRecoilInitialAngularFrequency = ItemBuilder.num(d, "gunRecoilInitialAngularFrequency", 1.0);
        this.gunRecoilRateOfFrequencyIncrease = ItemBuilder.num(d, "gunRecoilRateOfFrequencyIncrease", 0.05);
        this.gunRecoilPitchMultiplier = ItemBuilder.num(d, "gunRecoilPitchMultiplier", 1.0);
        this.gunRecoilDuration = (long) ItemBuilder.num(d, "gunRecoilDuration", 500);
        this.shotsPerRecoil = (int) ItemBuilder.num(d, "shotsPerRecoil", 1);
        this.recoilRandomizationDuration = (long) ItemBuilder.num(d, "recoilRandomizationDuration", 0);
        this.sustainedRecoilEnabled = d.has("sustainedRecoil");
        JsonObject s = d.get("sustainedRecoil") instanceof JsonObject o ? o : new JsonObject();
        this.sustainedRecoilPitchIncrement = ItemBuilder.num(s, "pitchIncrement", 0.5);
        this.sustainedRecoilPosYIncrement = ItemBuilder.num(s, "posYIncrement", 0.0);
        this.sustainedRecoilPosZIncrement = ItemBuilder.num(s, "posZIncrement", 0.0);
        this.sustainedRecoilYawMultiplier = ItemBuilder.num(s, "yawMultiplier", 0.0);
        this.sustainedRecoilPitchCap = ItemBuilder.num(s, "pitchCap", 10.0);
        this.sustainedRecoilPosYCap = ItemBuilder.num(s, "posYCap", 0.0);
        this.sustainedRecoilPosZCap = ItemBuilder.num(s, "posZCap", 0.0);
        this.sustainedRecoilOnAim = s.has("onAim") && s.get("onAim").getAsBoolean();
        this.sustainedRecoilDecayTime = (long) ItemBuilder.num(s, "decayTime", 300);
        this.shakeRecoilAmplitude = ItemBuilder.num(d, "shakeRecoilAmplitude", 0.0);
        this.shakeRecoilSpeed = ItemBuilder.num(d, "shakeRecoilSpeed", 0.0);
        this.shakeDecay = ItemBuilder.num(d, "shakeDecay", 0.0);
        this.shakeRecoilDuration = (long) ItemBuilder.num(d, "shakeRecoilDuration", 0);
        this.inaccuracy = ItemBuilder.num(d, "inaccuracy", 0.03);
        this.inaccuracyAiming = ItemBuilder.num(d, "inaccuracyAiming", 0.0);
        this.inaccuracySprinting = ItemBuilder.num(d, "inaccuracySprinting", 0.1);
        FireModeFeature.Builder modes = new FireModeFeature.Builder();
        List<String> declared = ItemBuilder.strings(d, "fireModes");
        for (String mode : declared.isEmpty() ? List.of("SINGLE") : declared) {
            FireMode type = FireMode.valueOf(mode.toUpperCase(java.util.Locale.ROOT));
            modes.withFireMode(new FireModeFeature.FireModeDescriptor.Builder()
                    .withName(type.name().toLowerCase(java.util.Locale.ROOT))
                    .withType(type)
                    .withDisplayName(Component.m_237115_("label.pointblank.fireMode." + type.name().toLowerCase(java.util.Locale.ROOT)))
                    .withRpm(rpm)
                    .withBurstShots((int) ItemBuilder.num(d, "burstShots", 3))
                    .build());
        }
        this.fireModeFeature = modes.build(this);
        features.add(fireModeFeature);
        features.add(new RecoilFeature((float) ItemBuilder.num(d, "recoilModifier", 1.0)));
        features.add(new SoundFeature(ItemBuilder.str(d, "fireSound", getName())));
    }

    public int getRpm() {
        return rpm;
    }

    public int getPelletCount() {
        return pelletCount;
    }

    public double getPelletSpread() {
        return pelletSpread;
    }

    double getDefinitionValue(String key, double fallback) {
        return ItemBuilder.num(definition, key, fallback);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Collection<Feature> getFeatures() {
        return features;
    }

    @Override
    public List<Component> getDescriptionTooltipLines() {
        List<Component> lines = new ArrayList<>();
        String description = ItemBuilder.str(definition, "description", null);
        if (description != null) {
            lines.add(Component.m_237115_(description));
        }
        return lines;
    }

    @Override
    public Collection<Attachment> getCompatibleAttachments() {
        List<Attachment> out = new ArrayList<>();
        for (String name : compatibleAttachmentNames) {
            java.util.function.Supplier<? extends Item> s = ItemRegistry.ITEMS.getItemsByName().get(name);
            if (s != null && s.get() instanceof Attachment attachment) {
                out.add(attachment);
            }
        }
        return out;
    }

    @Override
    public List<Component> getCompatibleAttachmentTooltipLines(ItemStack itemStack) {
        List<Component> lines = new ArrayList<>();
        for (Attachment attachment : getCompatibleAttachments()) {
            lines.add(Component.m_237115_(attachment.m_5456_().m_5524_()));
        }
        return lines;
    }

    public List<AmmoItem> getCompatibleAmmo() {
        List<AmmoItem> out = new ArrayList<>();
        for (String name : compatibleAmmoNames) {
            java.util.function.Supplier<? extends Item> s = ItemRegistry.ITEMS.getItemsByName().get(name);
            out.add(s != null && s.get() instanceof AmmoItem ammo ? ammo : null);
        }
        return out;
    }

    public List<FireModeInstance> getMainFireModes() {
        return fireModeFeature.getFireModes();
    }

    public static List<FireModeInstance> getFireModes(ItemStack itemStack) {
        return itemStack != null && itemStack.m_41720_() instanceof GunItem gun ? gun.getMainFireModes() : List.of();
    }

    public static FireModeInstance getFireModeInstance(ItemStack itemStack) {
        List<FireModeInstance> modes = getFireModes(itemStack);
        CompoundTag tag = itemStack == null ? null : itemStack.m_41783_();
        if (tag != null && tag.m_128403_(FIRE_MODE_TAG)) {
            FireModeInstance selected = FireModeInstance.byId(tag.m_128342_(FIRE_MODE_TAG));
            if (selected != null) {
                return selected;
            }
        }
        return modes.isEmpty() ? null : modes.get(0);
    }

    public static int getAmmo(ItemStack itemStack, FireModeInstance fireModeInstance) {
        CompoundTag tag = itemStack.m_41783_();
        if (tag == null || fireModeInstance == null) {
            return 0;
        }
        return tag.m_128469_(AMMO_TAG).m_128451_(fireModeInstance.getId().toString());
    }

    public static void setAmmo(ItemStack itemStack, FireModeInstance fireModeInstance, int ammo) {
        CompoundTag tag = itemStack.m_41783_();
        if (tag == null || fireModeInstance == null) {
            return;
        }
        CompoundTag counts = tag.m_128469_(AMMO_TAG);
        counts.m_128405_(fireModeInstance.getId().toString(), ammo);
        tag.m_128365_(AMMO_TAG, counts);
    }

    public static UUID getItemStackId(ItemStack itemStack) {
        CompoundTag tag = itemStack == null ? null : itemStack.m_41783_();
        if (tag == null) {
            return null;
        }
        long most = tag.m_128454_("mid");
        long least = tag.m_128454_("lid");
        return most == 0L && least == 0L ? null : new UUID(most, least);
    }

    public static boolean isAiming(ItemStack itemStack) {
        CompoundTag tag = itemStack.m_41783_();
        return tag != null && tag.m_128471_(AIMING_TAG);
    }

    public int getMaxAmmoCapacity(ItemStack itemStack, FireModeInstance fireModeInstance) {
        return maxAmmoCapacity;
    }

    public int getBurstShots(ItemStack itemStack, FireModeInstance fireModeInstance) {
        return fireModeInstance == null ? 1 : fireModeInstance.getBurstShots();
    }

    @Override
    protected float damageFor(ItemStack gunStack) {
        FireModeInstance mode = getFireModeInstance(gunStack);
        return mode != null ? mode.getDamage() : getDamage();
    }

    public long getCraftingDuration() {
        return (long) getDefinitionValue("craftingDuration", 1000);
    }

    public float getBobbing() {
        return (float) getDefinitionValue("bobbing", 1.0);
    }

    public float getBobbingOnAim() {
        return (float) getDefinitionValue("bobbingOnAim", 0.3);
    }

    public float getBobbingRollMultiplier() {
        return (float) getDefinitionValue("bobbingRollMultiplier", 1.0);
    }

    public long getDrawCooldownDuration(LivingEntity player, GunClientState state, ItemStack itemStack) {
        return (long) getDefinitionValue("drawCooldownDuration", 500);
    }

    public long getReloadingCooldownTime(ReloadPhase phase, LivingEntity player, GunClientState state, ItemStack itemStack) {
        return switch (phase) {
            case PREPARING -> (long) getDefinitionValue("prepareReloadCooldownDuration", 0);
            case RELOADING -> (long) getDefinitionValue("reloadCooldownDuration", 2000);
            case COMPLETING -> (long) getDefinitionValue("completeReloadCooldownDuration", 0);
        };
    }

    public void m_6883_(ItemStack itemStack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        if (!level.f_46443_ && getItemStackId(itemStack) == null) {
            UUID id = UUID.randomUUID();
            itemStack.m_41784_().m_128356_("mid", id.getMostSignificantBits());
            itemStack.m_41784_().m_128356_("lid", id.getLeastSignificantBits());
        }
    }

    public void m_7373_(ItemStack itemStack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.addAll(getDescriptionTooltipLines());
    }

    public boolean tryReload(Player player, ItemStack itemStack) {
        FireModeInstance mode = getFireModeInstance(itemStack);
        GunClientState state = GunClientState.getState(player, itemStack, player.m_150109_().f_35977_, false);
        return mode != null && state != null && canReloadGun(itemStack, player, mode) && state.tryReload(player, itemStack);
    }

    public boolean canReloadGun(ItemStack gunStack, Player player, FireModeInstance fireModeInstance) {
        int maxCapacity = getMaxAmmoCapacity(gunStack, fireModeInstance);
        if (player == null || getAmmo(gunStack, fireModeInstance) >= maxCapacity) {
            return false;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && fireModeInstance.getActualAmmo().contains(stack.m_41720_())) {
                return true;
            }
        }
        return false;
    }

    public int reloadGun(ItemStack gunStack, Player player, FireModeInstance fireModeInstance) {
        int maxCapacity = getMaxAmmoCapacity(gunStack, fireModeInstance);
        int current = getAmmo(gunStack, fireModeInstance);
        if (player == null || current >= maxCapacity) {
            return 0;
        }
        List<AmmoItem> ammo = fireModeInstance.getActualAmmo();
        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        int loaded = 0;
        for (int i = 0; i < items.size() && current + loaded < maxCapacity; i++) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_() || !ammo.contains(stack.m_41720_())) {
                continue;
            }
            int take = Math.min(maxCapacity - current - loaded, stack.m_41613_());
            if (take == stack.m_41613_()) {
                items.set(i, ItemStack.f_41583_);
            } else {
                stack.m_41774_(take);
            }
            loaded += take;
        }
        if (loaded > 0) {
            setAmmo(gunStack, fireModeInstance, current + loaded);
        }
        return loaded;
    }

    public void handleAimingChangeRequest(Player player, ItemStack itemStack, UUID stateId, int slotIndex, boolean isAiming) {
        if (itemStack.m_41720_() == this) {
            itemStack.m_41784_().m_128379_(AIMING_TAG, isAiming);
        }
    }

    public double getMaxServerShootingDistance(ItemStack itemStack, boolean isAiming, ServerLevel level) {
        return getDefinitionValue("maxShootingDistance", 200);
    }

    private double getMaxClientShootingDistance(ItemStack itemStack, GunClientState clientState) {
        return getDefinitionValue("maxShootingDistance", 200);
    }

    private Predicate<Block> getDestroyBlockByHitScanPredicate() {
        return block -> false;
    }

    private Predicate<Block> getPassThroughBlocksByHitScanPredicate() {
        return block -> false;
    }

    private double adjustInaccuracy(Player player, ItemStack itemStack, boolean isAiming) {
        if (isAiming) {
            return inaccuracyAiming;
        }
        return player != null && player.m_20142_() ? inaccuracySprinting : inaccuracy;
    }

    private AmmoItem getFirstCompatibleProjectile(ItemStack gunStack, FireModeInstance fireModeInstance) {
        if (fireModeInstance == null) {
            return null;
        }
        for (AmmoItem ammo : fireModeInstance.getActualAmmo()) {
            if (ammo != null && ammo.createsProjectiles()) {
                return ammo;
            }
        }
        return null;
    }

    public void handleClientHitScanFireRequest(ServerPlayer player, FireModeInstance fireModeInstance, UUID stateId,
                                               int slotIndex, int correlationId, boolean isAiming, long requestSeed) {
        ItemStack itemStack = player.m_150109_().m_8020_(slotIndex);
        if (itemStack.m_41720_() != this || fireModeInstance == null) {
            return;
        }
        int ammo = getAmmo(itemStack, fireModeInstance);
        if (ammo <= 0) {
            return;
        }
        setAmmo(itemStack, fireModeInstance, ammo - 1);
        SoundFeature.playFireSound(player, itemStack);
        double maxHitScanDistance = getMaxServerShootingDistance(itemStack, isAiming, player.m_284548_());
        Pair<Integer, Double> pellets = FireModeFeature.getPelletCountAndSpread(player, null, itemStack);
        double spread = adjustInaccuracy(player, itemStack, isAiming) + (pellets.getFirst() > 1 ? pellets.getSecond() : 0.0);
        List<BlockPos> blockPosToDestroy = new ArrayList<>();
        List<HitResult> hitResults = HitScan.getObjectsInCrosshair(player, player.m_146892_(), player.m_20252_(1.0F), 1.0F,
                maxHitScanDistance, pellets.getFirst(), spread, requestSeed, getDestroyBlockByHitScanPredicate(),
                getPassThroughBlocksByHitScanPredicate(), blockPosToDestroy);
        for (HitResult hitResult : hitResults) {
            hitScanTarget(player, itemStack, slotIndex, correlationId, hitResult, maxHitScanDistance, blockPosToDestroy);
        }
    }

    private void hitScanTarget(Player player, ItemStack itemStack, int slotIndex, int correlationId, HitResult hitResult,
                               double maxHitScanDistance, List<BlockPos> blockPosToDestroy) {
        float damage = 0.0F;
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            damage = hurtEntity(player, (EntityHitResult) hitResult, null, itemStack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            Network.networkChannel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> serverPlayer),
                    new HitScanFireResponsePacket(player.m_19879_(), slotIndex, correlationId, hitResult.m_82450_(), damage));
        }
    }

    public void acquireHitScan(Player player, ItemStack itemStack, GunClientState gunClientState, int shotCount,
                               long hitResultSeed, double adjustedInaccuracy) {
        List<HitResult> hitResults = HitScan.getObjectsInCrosshair(player, player.m_146892_(), player.m_20252_(0.0F), 1.0F,
                getMaxClientShootingDistance(itemStack, gunClientState), shotCount, adjustedInaccuracy, hitResultSeed,
                getDestroyBlockByHitScanPredicate(), getPassThroughBlocksByHitScanPredicate(), new ArrayList<>());
        for (HitResult hitResult : hitResults) {
            gunClientState.acquireHitScan(player, itemStack, hitResult);
        }
    }

    public void handleClientProjectileFireRequest(ServerPlayer player, FireModeInstance fireModeInstance, UUID stateId,
                                                  int slotIndex, int correlationId, boolean isAiming,
                                                  double spawnPositionX, double spawnPositionY, double spawnPositionZ,
                                                  double spawnDirectionX, double spawnDirectionY, double spawnDirectionZ,
                                                  int targetEntityId, long requestSeed) {
        ItemStack itemStack = player.m_150109_().m_8020_(slotIndex);
        if (itemStack.m_41720_() != this || fireModeInstance == null) {
            return;
        }
        int ammo = getAmmo(itemStack, fireModeInstance);
        AmmoItem projectileItem = getFirstCompatibleProjectile(itemStack, fireModeInstance);
        if (ammo <= 0 || projectileItem == null) {
            return;
        }
        setAmmo(itemStack, fireModeInstance, ammo - 1);
        SoundFeature.playFireSound(player, itemStack);
        Level level = player.m_9236_();
        ProjectileLike projectile = projectileItem.createProjectile(player, spawnPositionX, spawnPositionY, spawnPositionZ);
        Entity target = targetEntityId >= 0 ? level.m_6815_(targetEntityId) : null;
        if (target != null) {
            projectile.launchAtTargetEntity(player, new EntityHitResult(target, target.m_20182_()), target);
        } else {
            projectile.launchAtLookTarget(player, adjustInaccuracy(player, itemStack, isAiming), requestSeed);
        }
        level.m_7967_((Entity) projectile);
    }

    public static class Builder extends HurtingItem.Builder<GunItem.Builder> {
        @Override
        public GunItem.Builder withJsonObject(JsonObject obj) {
            super.withJsonObject(obj);
            return this;
        }

        public GunItem build(String namespace) {
            return new GunItem(new Item.Properties(), this);
        }
    }
}
