// Stand-in for net.minecraft.sounds.SoundSource: scaffold, members added as the mod uses them.
package net.minecraft.sounds;

public class SoundSource {
}
