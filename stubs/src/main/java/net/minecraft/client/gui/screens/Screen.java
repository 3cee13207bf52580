// Stand-in for Minecraft's Screen: title and GUI-scaled size; modifier keys read from the held keys.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int f_96543_;
    public int f_96544_;

    public Screen(Component title) {
        this.title = title;
        this.f_96543_ = Minecraft.m_91087_().m_91268_().m_85445_();
        this.f_96544_ = Minecraft.m_91087_().m_91268_().m_85446_();
    }

    private static boolean down(int left, int right) {
        return InputConstants.DOWN_KEYS.contains(left) || InputConstants.DOWN_KEYS.contains(right);
    }

    public static boolean m_96638_() {
        return down(340, 344);
    }

    /**
     * Always checks the Control keys; Minecraft checks the Command (super) keys instead on macOS.
     */
    public static boolean m_96637_() {
        return down(341, 345);
    }

    public static boolean m_96639_() {
        return down(342, 346);
    }
}
