// Stand-in for com.vicmatskiv.pointblank.entity.SlowProjectile: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.entity;

public class SlowProjectile {
}
