// Stand-in for com.vicmatskiv.pointblank.registry.AmmoRegistry: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.registry;

public class AmmoRegistry {
}
