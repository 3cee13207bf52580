// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
}
