// Stand-in for PointBlank's AmmoRegistry: the creative (any gun) ammo item.
package com.vicmatskiv.pointblank.registry;

import com.vicmatskiv.pointblank.item.AmmoItem;

import java.util.function.Supplier;

public final class AmmoRegistry {
    public static final Supplier<AmmoItem> AMMOCREATIVE =
            () -> (AmmoItem) ItemRegistry.ITEMS.getItemsByName().get("ammocreative").get();

    private AmmoRegistry() {
    }
}
