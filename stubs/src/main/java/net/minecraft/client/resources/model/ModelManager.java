// Stand-in for Minecraft's ModelManager: handed to armor layers; holds no baked models.
package net.minecraft.client.resources.model;

public class ModelManager {
}
