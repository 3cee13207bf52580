// Stand-in for Minecraft's CommandSource: where a command's feedback goes (a player, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);
}
