// Stand-in for Minecraft's EntityDataSerializer: the value type of a synced entity data slot.
package net.minecraft.network.syncher;

/**
 * This only holds the value class, while Minecraft's serializer is an interface that writes, reads
 * and copies values.
 */
public record EntityDataSerializer<T>(Class<T> type) {
}
