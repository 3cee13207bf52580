// Stand-in for Apothic Attributes' GatherSkippedAttributeTooltipsEvent: listeners name modifiers to leave out of a stack's tooltip.
package dev.shadowsoffire.attributeslib.api.client;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

import java.util.Set;
import java.util.UUID;

public class GatherSkippedAttributeTooltipsEvent extends Event {
    private final ItemStack stack;
    private final Set<UUID> skips;

    public GatherSkippedAttributeTooltipsEvent(ItemStack stack, Set<UUID> skips) {
        this.stack = stack;
        this.skips = skips;
    }

    public ItemStack getStack() {
        return stack;
    }

    public void skipUUID(UUID id) {
        skips.add(id);
    }
}
