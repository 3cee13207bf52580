// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
}
