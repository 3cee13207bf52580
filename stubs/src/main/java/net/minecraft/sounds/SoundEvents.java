// Stand-in for net.minecraft.sounds.SoundEvents: scaffold, members added as the mod uses them.
package net.minecraft.sounds;

public class SoundEvents {
}
