// Stand-in for net.minecraft.ChatFormatting: scaffold, members added as the mod uses them.
package net.minecraft;

public class ChatFormatting {
}
