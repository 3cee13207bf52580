// Stand-in for net.minecraft.network.chat.FormattedText: scaffold, members added as the mod uses them.
package net.minecraft.network.chat;

public class FormattedText {
}
