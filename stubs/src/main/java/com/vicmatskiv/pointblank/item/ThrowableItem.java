// Stand-in for com.vicmatskiv.pointblank.item.ThrowableItem: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.item;

public class ThrowableItem {
}
