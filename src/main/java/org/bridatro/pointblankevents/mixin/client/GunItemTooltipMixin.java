/*
 * Replaces GunItem's hover text with lines built by GunStatTooltip and BonusBulletPolicy. The
 * original method is cancelled at its head. Base stat lines, the bonus-bullet line, then heat and
 * ammo lines are added in that order. Two modifier keys checked through Screen add further
 * sections: one adds gear and heat details, the other a stat breakdown, and a grey hint line
 * appears when neither is held.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.BonusBulletPolicy;
import org.bridatro.pointblankevents.service.GunStatTooltip;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.util.ClientUtils;

@Mixin(GunItem.class)
public class GunItemTooltipMixin {

    @Inject(method = "appendHoverText", at = @At("HEAD"), cancellable = true)
    private void overrideAppendHoverText(
            @NotNull ItemStack stack,
            @Nullable Level world,
            @NotNull List<Component> tooltip,
            TooltipFlag flag,
            @NotNull CallbackInfo ci) {

        // Cancelling first means the original method adds no lines; everything below builds the
        // full replacement.
        ci.cancel();

        GunItem gun = (GunItem) (Object) this;

        // The client player can be null; each helper receives it as is, and the bonus-bullet line
        // is skipped without one.
        Player player = ClientUtils.getClientPlayer();

        tooltip.addAll(GunStatTooltip.statLines(gun, stack, player));

        pointblankevents$appendBonusBullets(tooltip, stack, player);

        Component heat = GunStatTooltip.heatLine(gun, stack, player);
        if (heat != null) tooltip.add(heat);

        Component ammo = GunStatTooltip.ammoLine(gun);
        if (ammo != null) tooltip.add(ammo);

        // The two key checks are independent, so holding both shows both sections.
        boolean expanded = Screen.m_96638_();
        boolean breakdown = Screen.m_96637_();
        if (expanded) {
            tooltip.addAll(GunStatTooltip.gearStatLines(stack, player));
            tooltip.addAll(GunStatTooltip.heatLines(stack, player));
        }
        if (breakdown) {
            tooltip.addAll(GunStatTooltip.breakdownLines(gun, stack, player));
        }
        if (!expanded && !breakdown) {
            tooltip.add(Component.m_237115_("label.pointblankevents.tooltip.hint").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    // Bonus-bullet chance and count are stated together in a single line.
    @Unique
    private static void pointblankevents$appendBonusBullets(
            @NotNull List<Component> tooltip,
            @NotNull ItemStack stack,
            @Nullable Player player) {
        if (player == null) return;
        float chance = BonusBulletPolicy.resolveBonusBulletChance(player, stack);
        int count = BonusBulletPolicy.resolveBonusBulletCount(player, stack);
        // Both values must be positive: chance 0.25 with count 2 shows 25 and 2, while a count of
        // 0 hides the line.
        if (chance <= 0f || count <= 0) return;
        String pct = ItemStack.f_41584_.format(chance * 100d);
        tooltip.add(Component.m_237110_("label.pointblankevents.bonus_bullets.combined", pct, count)
                .m_130940_(ChatFormatting.GREEN));
    }
}
