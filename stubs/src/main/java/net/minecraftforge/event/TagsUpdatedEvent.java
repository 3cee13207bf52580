// Stand-in for Forge's TagsUpdatedEvent: posted after tags have been (re)loaded.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
}
