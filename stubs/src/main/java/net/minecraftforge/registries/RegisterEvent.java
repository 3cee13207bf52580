// Stand-in for Forge's RegisterEvent: posted on the mod bus when registries are filled.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries nothing, unlike Forge's event.
 */
public class RegisterEvent extends Event {
}
