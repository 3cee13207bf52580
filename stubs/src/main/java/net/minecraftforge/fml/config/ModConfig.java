// Stand-in for net.minecraftforge.fml.config.ModConfig: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.config;

public class ModConfig {
}
