// Stand-in for net.minecraftforge.event.ItemAttributeModifierEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class ItemAttributeModifierEvent {
}
