// Stand-in for com.vicmatskiv.pointblank.item.GunItem: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.item;

public interface GunItem {
}
