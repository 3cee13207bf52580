// Stand-in for Minecraft's ItemDisplayContext: where an item is being rendered.
package net.minecraft.world.item;

/**
 * There are no constants here, unlike Minecraft's enum of render contexts.
 */
public enum ItemDisplayContext {
}
