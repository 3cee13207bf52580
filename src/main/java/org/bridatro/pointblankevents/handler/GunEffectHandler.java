package org.bridatro.pointblankevents.handler;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunDrawEvent;
import org.bridatro.pointblankevents.events.GunReloadEvent;
import org.bridatro.pointblankevents.service.GunEffectService;
import org.slf4j.Logger;

/**
 * Forge event handler for gun-delegate effect lifecycle events.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Remove all {@code GunBound} effects before a reload starts so stale
 *       effects do not persist into the reloaded state.</li>
 *   <li>Remove all {@code GunBound} effects when the player swaps to a
 *       different gun ({@link LivingEquipmentChangeEvent}).</li>
 * </ul>
 *
 * <p>Both operations call {@link GunEffectService#removeGunBoundEffects}.</p>
 */
@Mod.EventBusSubscriber(modid = "pointblankevents")
public enum GunEffectHandler {
    ;
    private static final Logger LOGGER = LogUtils.getLogger();

    // ── Reload ────────────────────────────────────────────────────────────────

    /**
     * Strips all gun-bound effects before a reload begins.
     *
     * @param event the pre-reload event
     */
    @SubscribeEvent
    public static void onGunReload(final GunReloadEvent.@NotNull Pre event) {
        final Player player = event.getEntity();
        LOGGER.debug("[GunEffectHandler] GunReloadEvent.Pre fired — player={}, gun={}", player.m_7755_().getString(), event.getGun().m_41611_().getString());
        LOGGER.debug("[GunEffectHandler] Removing GunBound effects before reload for player={}", player.m_7755_().getString());
        final int removed = GunEffectService.removeGunBoundEffects(player);
        LOGGER.debug("[GunEffectHandler] Removed {} GunBound effect(s) from player={}", removed, player.m_7755_().getString());
        LOGGER.debug("[GunEffectHandler] GunReloadEvent.Pre handling complete for player={}", player.m_7755_().getString());
    }

    // ── Gun change ────────────────────────────────────────────────────────────

    /**
     * Clears gun-bound effects when the player's main-hand item changes to a
     * different gun instance, and fires {@link GunDrawEvent} when the new item is a gun.
     *
     * <p>Uses {@link GunEffectService#analyzeMainHandGunSwap} to tell genuine gun
     * switches apart from replacements of the same gun instance.</p>
     *
     * @param event the equipment-change event for any living entity
     */
    @SubscribeEvent
    public static void onEquipmentChange(final @NotNull LivingEquipmentChangeEvent event) {
        LOGGER.debug("[GunEffectHandler] LivingEquipmentChangeEvent fired — entity={}, slot={}", event.getEntity().m_7755_().getString(), event.getSlot());
        if (!(event.getEntity() instanceof Player player)) {
            LOGGER.debug("[GunEffectHandler] Entity is not a Player, skipping");
            return;
        }

        if (!GunEffectService.isMainHandSlot(event.getSlot())) {
            LOGGER.debug("[GunEffectHandler] Slot is {} (not MAINHAND), skipping", event.getSlot());
            return;
        }

        final ItemStack from = event.getFrom();
        final ItemStack to = event.getTo();
        LOGGER.debug("[GunEffectHandler] Main hand change detected — from={} (type={}), to={} (type={})", from.m_41611_().getString(), from.m_41720_().getClass().getSimpleName(), to.m_41611_().getString(), to.m_41720_().getClass().getSimpleName());
        final GunEffectService.MainHandGunSwap swap = GunEffectService.analyzeMainHandGunSwap(from, to);
        LOGGER.debug("[GunEffectHandler] GunItem UUIDs — fromId={}, toId={}", swap.fromId(), swap.toId());

        if (swap.changed()) {
            LOGGER.debug("[GunEffectHandler] Gun changed (fromId={} -> toId={}), removing GunBound effects from player={}", swap.fromId(), swap.toId(), player.m_7755_().getString());
            final int removed = GunEffectService.removeGunBoundEffects(player);
            LOGGER.debug("[GunEffectHandler] Removed {} GunBound effect(s) from player because of swap={}", removed, player.m_7755_().getString());
            if (GunEffectService.isGun(to)) MinecraftForge.EVENT_BUS.post(new GunDrawEvent(player, to));
        } else {
            LOGGER.debug("[GunEffectHandler] Same gun UUID ({}), no GunBound effects removed", swap.fromId());
        }
    }
}
