// Stand-in for PointBlank's GunClientState: one gun's client-side firing, reloading and aiming state with its listeners.
package com.vicmatskiv.pointblank.client;

import com.mojang.datafixers.util.Pair;
import com.vicmatskiv.pointblank.client.controller.GunRecoilAnimationController;
import com.vicmatskiv.pointblank.client.controller.PlayerRecoilController;
import com.vicmatskiv.pointblank.client.effect.EffectLauncher;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.item.AmmoCount;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.network.MainHeldSimplifiedStateSyncRequest;
import com.vicmatskiv.pointblank.network.Network;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GunClientState {
    private static final Map<UUID, GunClientState> STATES = new HashMap<>();

    private final UUID id;
    private final GunItem gunItem;
    private final AmmoCount ammoCount = new AmmoCount();
    private final List<GunStateListener> stateListeners = new ArrayList<>();
    private final Map<String, Object> animationControllers = new HashMap<>();
    protected boolean isTriggerOn;
    private FireState fireState = FireState.IDLE;
    private FireModeInstance fireModeInstance;
    private LivingEntity shooter;
    private ItemStack currentStack = ItemStack.f_41583_;
    private long lastFireTime;
    private long reloadStartTime;
    private long seed;

    public enum FireState {
        IDLE,
        FIRE,
        RELOAD,
        DRAW
    }

    public GunClientState(UUID id, GunItem gunItem) {
        this.id = id;
        this.gunItem = gunItem;
        this.animationControllers.put("aiming", new BiDirectionalInterpolator(200_000_000L));
        this.stateListeners.add(new EffectLauncher(EffectLauncher.defaultEffects()));
        this.stateListeners.add(new PlayerRecoilController(gunItem));
        this.stateListeners.add(new GunRecoilAnimationController());
    }

    public static GunClientState getState(LivingEntity player, ItemStack itemStack, int slotIndex, boolean isOffhand) {
        UUID id = GunItem.getItemStackId(itemStack);
        if (id == null || !(itemStack.m_41720_() instanceof GunItem gun)) {
            return null;
        }
        return STATES.computeIfAbsent(id, key -> new GunClientState(key, gun));
    }

    public UUID getId() {
        return id;
    }

    /** The state's listeners (effect launcher, recoil controllers): the stand-in client draws the launchers' effects. */
    public List<GunStateListener> getListeners() {
        return stateListeners;
    }

    public void addListener(GunStateListener listener) {
        stateListeners.add(listener);
    }

    public Object getAnimationController(String name) {
        return animationControllers.get(name);
    }

    public boolean isReloading() {
        return fireState == FireState.RELOAD;
    }

    public void setTrigger(boolean trigger) {
        this.isTriggerOn = trigger;
    }

    protected long getFireCooldownDuration(LivingEntity player, ItemStack itemStack) {
        int rpm = FireModeFeature.getRpm(itemStack);
        return rpm <= 0 ? 0L : 60_000L / rpm;
    }

    public void updateState(LivingEntity player, ItemStack itemStack, boolean isSelected) {
        FireModeInstance mode = GunItem.getFireModeInstance(itemStack);
        if (fireState == FireState.RELOAD && System.currentTimeMillis() - reloadStartTime
                >= gunItem.getReloadingCooldownTime(GunItem.ReloadPhase.RELOADING, player, this, itemStack)) {
            fireState = FireState.IDLE;
            Network.networkChannel.sendToServer(new MainHeldSimplifiedStateSyncRequest(FireState.IDLE));
        }
        if (mode != null && fireState == FireState.IDLE) {
            ammoCount.setAmmoCount(mode, GunItem.getAmmo(itemStack, mode));
        }
        if (isSelected && isTriggerOn && mode != null && mode.getType() == com.vicmatskiv.pointblank.item.FireMode.AUTOMATIC) {
            tryFire(player, itemStack, null);
        }
    }

    public boolean tryFire(LivingEntity player, ItemStack itemStack, Entity target) {
        FireModeInstance mode = GunItem.getFireModeInstance(itemStack);
        long now = System.currentTimeMillis();
        if (mode == null || fireState == FireState.RELOAD || now - lastFireTime < getFireCooldownDuration(player, itemStack)
                || ammoCount.getAmmoCount(mode) <= 0) {
            return false;
        }
        this.fireModeInstance = mode;
        this.shooter = player;
        this.currentStack = itemStack;
        this.lastFireTime = now;
        actionFire();
        return true;
    }

    protected void actionFire() {
        ammoCount.incrementAmmoCount(fireModeInstance, -1);
        for (GunStateListener listener : List.copyOf(stateListeners)) {
            listener.onStartFiring(shooter, this, currentStack);
        }
        if (shooter instanceof Player player) {
            Pair<Integer, Double> pellets = FireModeFeature.getPelletCountAndSpread(player, this, currentStack);
            gunItem.acquireHitScan(player, currentStack, this, pellets.getFirst(), ++seed, pellets.getSecond());
        }
    }

    public boolean tryReload(LivingEntity player, ItemStack itemStack) {
        if (fireState == FireState.RELOAD) {
            return false;
        }
        fireState = FireState.RELOAD;
        reloadStartTime = System.currentTimeMillis();
        Network.networkChannel.sendToServer(new MainHeldSimplifiedStateSyncRequest(FireState.RELOAD));
        return true;
    }

    public void acquireHitScan(LivingEntity player, ItemStack itemStack, HitResult hitResult) {
        for (GunStateListener listener : List.copyOf(stateListeners)) {
            listener.onHitScanTargetAcquired(player, this, itemStack, hitResult);
        }
    }

    public void confirmHitScanTarget(LivingEntity player, ItemStack itemStack, HitResult hitResult, float damage) {
        for (GunStateListener listener : List.copyOf(stateListeners)) {
            listener.onHitScanTargetConfirmed(player, this, itemStack, hitResult, damage);
        }
    }
}
