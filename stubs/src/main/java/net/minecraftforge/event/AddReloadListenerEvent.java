// Stand-in for Forge's AddReloadListenerEvent: collects the server data reload listeners mods add.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners added, in order, for the server to run on each reload. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
