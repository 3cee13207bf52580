// Stand-in for net.minecraft.network.chat.Component: scaffold, members added as the mod uses them.
package net.minecraft.network.chat;

public class Component {
}
