// Stand-in for Minecraft's KeyMapping: a named key binding with its held state and pending clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final KeyConflictContext context;
    private final InputConstants.Key key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.context = context;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }

    public String m_90860_() {
        return name;
    }

    /** Presses (one click) or releases the key; the stand-in client calls this. */
    public void m_7249_(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    @Override
    public String toString() {
        return name + "[" + key + ", " + category + ", " + context + "]";
    }
}
