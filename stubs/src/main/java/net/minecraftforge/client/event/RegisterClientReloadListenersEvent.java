// Stand-in for Forge's RegisterClientReloadListenersEvent: collects client resource reload listeners.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** The listeners registered, for the client to run on each resource reload. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
