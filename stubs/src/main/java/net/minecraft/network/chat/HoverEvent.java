// Stand-in for net.minecraft.network.chat.HoverEvent: scaffold, members added as the mod uses them.
package net.minecraft.network.chat;

public class HoverEvent {
}
