// Stand-in for PointBlank's GunStatePoseProvider: last rendered muzzle positions per gun state.
package com.vicmatskiv.pointblank.client;

import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GunStatePoseProvider {
    private static final GunStatePoseProvider INSTANCE = new GunStatePoseProvider();
    private final Map<UUID, Map<PoseContext, Vec3>> positions = new HashMap<>();

    public enum PoseContext {
        FIRST_PERSON_MUZZLE,
        FIRST_PERSON_MUZZLE_FLASH,
        THIRD_PERSON_MUZZLE,
        THIRD_PERSON_MUZZLE_FLASH
    }

    public static GunStatePoseProvider getInstance() {
        return INSTANCE;
    }

    public Vec3 getPosition(GunClientState state, PoseContext context) {
        Map<PoseContext, Vec3> byContext = state == null ? null : positions.get(state.getId());
        return byContext == null ? null : byContext.get(context);
    }
}
