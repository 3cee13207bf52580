// Stand-in for net.minecraft.network.chat.MutableComponent: scaffold, members added as the mod uses them.
package net.minecraft.network.chat;

public class MutableComponent {
}
