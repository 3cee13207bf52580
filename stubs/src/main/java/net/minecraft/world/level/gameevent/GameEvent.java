// Stand-in for Minecraft's GameEvent: a named world event that listeners such as sculk sensors can hear.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent f_157777_ = new GameEvent("projectile_land");
    public static final GameEvent f_157778_ = new GameEvent("projectile_shoot");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GameEvent{" + name + "}";
    }
}
