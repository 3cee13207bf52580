// Stand-in for Minecraft's AbstractContainerMenu: the slots a menu shows.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** broadcastChanges: slots read the container directly and no remote screen exists, so nothing to send. */
    public void m_38946_() {
    }
}
