// Stand-in for com.vicmatskiv.pointblank.explosion.CustomExplosion: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.explosion;

public class CustomExplosion {
}
