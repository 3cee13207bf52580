/*
 * Non-instantiable static helper that hands the given string to one call on the client's f_91068_
 * field.
 */
package org.bridatro.pointblankevents.client;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;

public final class ClipboardClientHandler {
    private ClipboardClientHandler() {}

    public static void copy(final @NotNull String value) {
        Minecraft.m_91087_().f_91068_.m_90911_(value);
    }
}
