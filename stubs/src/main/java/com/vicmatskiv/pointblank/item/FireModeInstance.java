// Stand-in for PointBlank's FireModeInstance: one selectable fire mode of a gun, found again by its id.
package com.vicmatskiv.pointblank.item;

import net.minecraft.network.chat.Component;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FireModeInstance {
    private static final Map<UUID, FireModeInstance> BY_ID = new ConcurrentHashMap<>();

    private final UUID id;
    private final String name;
    private final FireMode type;
    private final Component displayName;
    private final int rpm;
    private final int burstShots;
    private final float damage;
    private final int pelletCount;
    private final GunItem gun;

    private FireModeInstance(GunItem gun, String name, FireMode type, Component displayName, int rpm, int burstShots,
                             float damage, int pelletCount) {
        this.gun = gun;
        this.name = name;
        this.type = type == null ? FireMode.SINGLE : type;
        this.displayName = displayName;
        this.rpm = rpm;
        this.burstShots = burstShots;
        this.damage = damage;
        this.pelletCount = pelletCount;
        this.id = UUID.nameUUIDFromBytes((gun.getName() + "/" + name).getBytes(StandardCharsets.UTF_8));
        BY_ID.put(id, this);
    }

    public static FireModeInstance create(GunItem gun, String name, FireMode type, Component displayName, int rpm,
                                          int burstShots) {
        return new FireModeInstance(gun, name, type, displayName, rpm, burstShots, -1.0F, -1);
    }

    static FireModeInstance byId(UUID id) {
        return id == null ? null : BY_ID.get(id);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FireMode getType() {
        return type;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public int getRpm() {
        return rpm > 0 ? rpm : gun.getRpm();
    }

    public int getBurstShots() {
        return type != FireMode.BURST ? 1 : burstShots > 0 ? burstShots : 3;
    }

    public float getDamage() {
        return damage > 0 ? damage : gun.getDamage();
    }

    public int getPelletCount() {
        return pelletCount > 0 ? pelletCount : gun.getPelletCount();
    }

    public List<AmmoItem> getActualAmmo() {
        return gun.getCompatibleAmmo();
    }

    GunItem getGun() {
        return gun;
    }

    @Override
    public String toString() {
        return name;
    }
}
