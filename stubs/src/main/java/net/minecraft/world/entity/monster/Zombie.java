// Stand-in for Minecraft's Zombie: a hostile mob that can be a baby.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public void m_6863_(boolean baby) {
        this.baby = baby;
    }
}
