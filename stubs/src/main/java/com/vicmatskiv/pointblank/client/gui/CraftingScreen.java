// Stand-in for PointBlank's CraftingScreen: tracks a crafting run and the cooldown after it completes.
package com.vicmatskiv.pointblank.client.gui;

public class CraftingScreen {
    private long craftingCompletedCooldownDuration = 500L;
    private long craftingCompletedAt = -1L;

    public CraftingScreen() {
    }

    public void onCraftingCompleted(long now) {
        craftingCompletedAt = now;
    }

    public boolean isCoolingDown(long now) {
        return craftingCompletedAt >= 0 && now - craftingCompletedAt < craftingCompletedCooldownDuration;
    }
}
