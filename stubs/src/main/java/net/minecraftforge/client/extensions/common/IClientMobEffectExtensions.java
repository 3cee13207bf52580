// Stand-in for net.minecraftforge.client.extensions.common.IClientMobEffectExtensions: scaffold, members added as the mod uses them.
package net.minecraftforge.client.extensions.common;

public class IClientMobEffectExtensions {
}
