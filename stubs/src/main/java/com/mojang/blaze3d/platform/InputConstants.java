// Stand-in for com.mojang.blaze3d.platform.InputConstants: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
