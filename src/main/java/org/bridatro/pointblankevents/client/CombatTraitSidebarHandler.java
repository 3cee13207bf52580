/*
 * Connects the sidebar to Forge client screen events. After any container screen renders, it lays
 * out and draws the single shared sidebar and its tooltip. Mouse-wheel events are cancelled when
 * the sidebar consumes them. The visible flag links the two handlers, so wheel input reaches the
 * sidebar only after a frame in which the panel was drawn.
 */
package org.bridatro.pointblankevents.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Client glue for {@link CombatTraitSidebar}: draws the panel on any
 * {@link AbstractContainerScreen} and routes wheel input to it.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum CombatTraitSidebarHandler {
    /**
     * The enum has no constants and only holds static event handlers.
     */
    ;

    /**
     * One sidebar instance serves all container screens, so its scroll position carries over from
     * one screen to the next.
     */
    private static final CombatTraitSidebar SIDEBAR = new CombatTraitSidebar();
    /** True only while the current frame actually drew a panel. */
    private static boolean visible;

    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.@NotNull Post event) {
        // Reset before the checks, so any other screen, a missing player or a failed layout blocks
        // wheel handling.
        visible = false;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (!SIDEBAR.layout(screen, player)) return;
        visible = true;
        SIDEBAR.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        // The tooltip is drawn after the panel so that it appears on top of it.
        SIDEBAR.renderTooltip(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
    }

    @SubscribeEvent
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.@NotNull Pre event) {
        if (visible && SIDEBAR.scroll(event.getMouseX(), event.getMouseY(), event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }
}
