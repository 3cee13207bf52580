/*
 * Runs at LOWEST priority among tooltip-gathering handlers, so lines added by earlier handlers are
 * included. For items registered under the pointblank namespace, it replaces each text element
 * that is a Component with a copy whose style has italic turned off. upright rebuilds the
 * component and recurses into every sibling, so nested parts lose italics too. Non-Component text
 * and TooltipComponent entries stay as they are.
 */
package org.bridatro.pointblankevents.client;

import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Makes Point Blank item tooltips render upright by stripping italic formatting
 * from every line.
 */
public class PointBlankTooltipStyle {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onGatherTooltipComponents(RenderTooltipEvent.@NotNull GatherComponents event) {
        if (!isPointBlank(event.getItemStack())) {
            return;
        }

        List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
        for (int i = 0; i < elements.size(); i++) {
            Optional<FormattedText> text = elements.get(i).left();
            if (text.isEmpty() || !(text.get() instanceof Component line)) {
                continue;
            }
            // Replacing by index keeps the list size unchanged, so the loop bound stays valid.
            elements.set(i, Either.left(upright(line)));
        }
    }

    private static @NotNull Component upright(@NotNull Component line) {
        // The fresh component carries only contents and style, so each sibling is re-added through
        // the recursive call.
        MutableComponent stripped = MutableComponent.m_237204_(line.m_214077_())
                .m_6270_(line.m_7383_().m_131155_(false));
        for (Component sibling : line.m_7360_()) {
            stripped.m_7220_(upright(sibling));
        }
        return stripped;
    }

    private static boolean isPointBlank(@NotNull ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is treated as not Point Blank.
        return id != null && POINT_BLANK.equals(id.m_135827_());
    }

    private static final String POINT_BLANK = "pointblank";
}
