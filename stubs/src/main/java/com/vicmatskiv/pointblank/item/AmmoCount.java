// Stand-in for PointBlank's AmmoCount: client-side rounds per fire mode.
package com.vicmatskiv.pointblank.item;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AmmoCount {
    private final Map<UUID, Integer> counts = new HashMap<>();

    public int getAmmoCount(FireModeInstance fireModeInstance) {
        return fireModeInstance == null ? 0 : counts.getOrDefault(fireModeInstance.getId(), 0);
    }

    public void setAmmoCount(FireModeInstance fireModeInstance, int count) {
        counts.put(fireModeInstance.getId(), count);
    }

    public int incrementAmmoCount(FireModeInstance fireModeInstance, int delta) {
        int updated = getAmmoCount(fireModeInstance) + delta;
        setAmmoCount(fireModeInstance, updated);
        return updated;
    }
}
