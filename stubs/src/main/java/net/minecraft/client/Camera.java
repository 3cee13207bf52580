// Stand-in for net.minecraft.client.Camera: scaffold, members added as the mod uses them.
package net.minecraft.client;

public class Camera {
}
