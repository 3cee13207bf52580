// Stand-in for PointBlank's CraftingScreen: holds the cooldown after a crafting run completes.
package com.vicmatskiv.pointblank.client.gui;

public class CraftingScreen {
    private long craftingCompletedCooldownDuration = 500L;

    public CraftingScreen() {
    }
}
