/*
 * Defines a beneficial status effect whose shown name is read from CombatTraitStatusDisplay on
 * every call and which no item cures. Its client extensions draw the vanilla resistance sprite as
 * the icon in both the inventory panel and the HUD. Each renderer that returns true tells Forge
 * the drawing is handled, so the default drawing is skipped. The inventory label is drawn here
 * only while PBEventsClientConfig.fitInventoryEffectLabels() is on; otherwise that renderer
 * returns false and the default text is drawn.
 */
package org.bridatro.pointblankevents.effects;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.ClientTextFit;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

/**
 * The "combat-trait" status effect. Its name is supplied dynamically by
 * {@link CombatTraitStatusDisplay}, it has no curative items, and its icon borrows the vanilla
 * resistance sprite.
 */
public final class CombatTraitStatusEffect extends MobEffect {
    public CombatTraitStatusEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x55FFFF);
    }

    @Override
    public @NotNull Component m_19482_() {
        // The name is fetched on each call rather than stored, so the label follows whatever
        // CombatTraitStatusDisplay currently reports.
        return CombatTraitStatusDisplay.currentName();
    }

    @Override
    public @NotNull List<ItemStack> getCurativeItems() {
        // An empty list leaves no curative item that removes this effect.
        return List.of();
    }

    @Override
    public void initializeClient(@NotNull Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                                               GuiGraphics guiGraphics, int x, int y, int blitOffset) {
                // The resistance sprite is looked up on every draw rather than cached, so the icon
                // needs no texture of its own.
                TextureAtlasSprite resistance = Minecraft.m_91087_().m_91306_().m_118732_(MobEffects.f_19606_);
                guiGraphics.m_280159_(x, y + 7, blitOffset, 18, 18, resistance);
                return true;
            }

            // The label drawn as vanilla's, but with the name clipped to the wide panel (120px, text from x+28).
            @Override
            public boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                                               GuiGraphics guiGraphics, int x, int y, int blitOffset) {
                if (!PBEventsClientConfig.fitInventoryEffectLabels()) return false;
                Font font = Minecraft.m_91087_().f_91062_;
                // The width budget is 120 - 28 - 4 = 88 px: the panel width, minus the text's
                // start offset, minus a 4 px margin. A longer name is ellipsized to fit.
                Component name = ClientTextFit.ellipsize(font, m_19482_(), 120 - 28 - 4);
                guiGraphics.m_280614_(font, name, x + 28, y + 6, 0xFFFFFF, true);
                // The duration line sits ten pixels below the name, in grey, with the same shadow.
                guiGraphics.m_280614_(font, MobEffectUtil.m_267641_(instance, 1.0F), x + 28, y + 16, 0x7F7F7F, true);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y,
                                         float z, float alpha) {
                TextureAtlasSprite resistance = Minecraft.m_91087_().m_91306_().m_118732_(MobEffects.f_19606_);
                // Alpha tints the icon so it fades with the HUD.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
                guiGraphics.m_280159_(x + 3, y + 3, (int) z, 18, 18, resistance);
                // The shader colour is reset so later GUI draws are not left translucent.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                return true;
            }
        });
    }
}
