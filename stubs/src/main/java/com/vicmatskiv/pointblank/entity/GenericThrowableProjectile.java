// Stand-in for com.vicmatskiv.pointblank.entity.GenericThrowableProjectile: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.entity;

public class GenericThrowableProjectile {
}
