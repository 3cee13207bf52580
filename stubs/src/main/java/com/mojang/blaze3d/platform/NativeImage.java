// Stand-in for com.mojang.blaze3d.platform.NativeImage: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
