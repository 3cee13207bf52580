// Stand-in for Minecraft's LootContext: the random source and luck a loot roll uses.
package net.minecraft.world.level.storage.loot;

import net.minecraft.util.RandomSource;

public class LootContext {
    private final RandomSource random;
    private final float luck;

    public LootContext(RandomSource random, float luck) {
        this.random = random;
        this.luck = luck;
    }

    public RandomSource m_230907_() {
        return random;
    }

    public float m_78945_() {
        return luck;
    }
}
