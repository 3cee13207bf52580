// Stand-in for com.mojang.authlib.GameProfile: scaffold, members added as the mod uses them.
package com.mojang.authlib;

public class GameProfile {
}
