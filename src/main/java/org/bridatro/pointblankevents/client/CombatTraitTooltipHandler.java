/*
 * Adds a header and one name line per combat trait to item tooltips, using the trait displays
 * collected for the stack; each line starts with a marker tinted in the trait's color. Stacks
 * without traits are left unchanged. On client logout it empties the client-side trait visuals,
 * status display and runtime state. It also replaces the trait definitions with an empty snapshot
 * and resets the synced gameplay config and the client gun catalog.
 */
package org.bridatro.pointblankevents.client;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatTraitRuntimeState;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.service.GunCatalog;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;

/**
 * Appends the names of an item's combat traits to its tooltip, and clears
 * the client-side trait caches on logout.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum CombatTraitTooltipHandler {
    /**
     * The enum has no constants and only holds static event handlers.
     */
    ;

    @SubscribeEvent
    public static void onItemTooltip(@NotNull ItemTooltipEvent event) {
        Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> displays = collect(event.getItemStack());
        if (displays.isEmpty()) return;
        List<Component> tooltip = event.getToolTip();
        // A blank line separates the trait block from the tooltip lines already present.
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("label.pointblankevents.combat_trait.header")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        // Names only, one line per trait.
        for (PBEventCombatTraits.TraitDisplay display : displays.values()) {
            tooltip.add(Component.m_237113_("\u25c6 ")
                    .m_130938_(style -> style.m_178520_(display.color()))
                    .m_7220_(display.name()));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.@NotNull LoggingOut event) {
        // Drop server-pushed client caches so the next join starts clean.
        CombatTraitVisuals.clearAll();
        CombatTraitStatusDisplay.clear();
        CombatTraitRuntimeState.clear();
        // An empty snapshot replaces the trait definitions and lists held on the client.
        PBEventCombatTraits.applyClientSnapshot(new PBEventCombatTraits.ClientSnapshot(Map.of(), List.of()));
        SyncedGameplayConfig.reset();
        GunCatalog.clearClient();
    }

    private static @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> collect(@NotNull ItemStack stack) {
        return CombatTraitCollector.forStack(stack);
    }
}
