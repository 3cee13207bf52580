// Stand-in for com.vicmatskiv.pointblank.registry.ItemRegistry: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.registry;

public class ItemRegistry {
}
