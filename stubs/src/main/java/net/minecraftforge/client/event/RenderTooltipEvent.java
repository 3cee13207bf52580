// Stand-in for Forge's RenderTooltipEvent: GatherComponents lets mods edit a stack's tooltip elements before drawing.
package net.minecraftforge.client.event;

import java.util.List;

import com.mojang.datafixers.util.Either;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    @Cancelable
    public static class GatherComponents extends Event {
        private final ItemStack itemStack;
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;

        /**
         * Forge's event also carries the screen width and height and a settable maxWidth, but here
         * there are only the stack and elements.
         */
        public GatherComponents(ItemStack itemStack, List<Either<FormattedText, TooltipComponent>> tooltipElements) {
            this.itemStack = itemStack;
            this.tooltipElements = tooltipElements;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
            return tooltipElements;
        }
    }
}
