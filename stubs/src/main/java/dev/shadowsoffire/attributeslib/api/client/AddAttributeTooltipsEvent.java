// Stand-in for Apothic Attributes' AddAttributeTooltipsEvent: listeners add lines to a stack's attribute tooltip.
package dev.shadowsoffire.attributeslib.api.client;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

import java.util.ListIterator;

public class AddAttributeTooltipsEvent extends Event {
    private final ItemStack stack;
    private final ListIterator<Component> attributeTooltipIterator;

    public AddAttributeTooltipsEvent(ItemStack stack, ListIterator<Component> attributeTooltipIterator) {
        this.stack = stack;
        this.attributeTooltipIterator = attributeTooltipIterator;
    }

    public ItemStack getStack() {
        return stack;
    }

    public ListIterator<Component> getAttributeTooltipIterator() {
        return attributeTooltipIterator;
    }
}
