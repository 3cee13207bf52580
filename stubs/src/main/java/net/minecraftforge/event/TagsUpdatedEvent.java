// Stand-in for net.minecraftforge.event.TagsUpdatedEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class TagsUpdatedEvent {
}
