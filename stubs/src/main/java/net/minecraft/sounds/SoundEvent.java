// Stand-in for net.minecraft.sounds.SoundEvent: scaffold, members added as the mod uses them.
package net.minecraft.sounds;

public class SoundEvent {
}
