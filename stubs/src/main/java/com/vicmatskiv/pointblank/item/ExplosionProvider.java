// Stand-in for com.vicmatskiv.pointblank.item.ExplosionProvider: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.item;

public class ExplosionProvider {
}
