// Stand-in for net.minecraft.network.chat.ClickEvent: scaffold, members added as the mod uses them.
package net.minecraft.network.chat;

public class ClickEvent {
}
