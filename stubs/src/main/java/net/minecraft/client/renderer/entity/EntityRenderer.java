// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
