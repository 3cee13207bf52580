// Stand-in for com.vicmatskiv.pointblank.item.AmmoCount: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.item;

public class AmmoCount {
}
