// Stand-in for net.minecraft.resources.FileToIdConverter: scaffold, members added as the mod uses them.
package net.minecraft.resources;

public class FileToIdConverter {
}
