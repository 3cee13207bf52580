// Stand-in for PointBlank's ClientUtil: the local client player, if any.
package com.vicmatskiv.pointblank.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientUtil {
    private ClientUtil() {
    }

    public static Player getClientPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null ? null : minecraft.f_91074_;
    }
}
