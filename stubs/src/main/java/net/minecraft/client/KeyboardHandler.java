// Stand-in for Minecraft's KeyboardHandler: holds the clipboard text and records what is copied.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;

public class KeyboardHandler {
    private String clipboard = "";

    public void m_90911_(String text) {
        clipboard = text;
        RenderSystem.record("clipboard \"" + clipboard + "\"");
    }
}
