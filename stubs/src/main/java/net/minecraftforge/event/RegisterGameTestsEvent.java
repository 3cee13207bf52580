// Stand-in for Forge's RegisterGameTestsEvent: collects the classes holding game tests.
package net.minecraftforge.event;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> holders = new LinkedHashSet<>();

    public void register(Class<?> testHolder) {
        holders.add(testHolder);
    }

    /** The registered classes, in registration order, for the game-test server to collect tests from. */
    public List<Class<?>> getGameTestHolders() {
        return List.copyOf(holders);
    }
}
