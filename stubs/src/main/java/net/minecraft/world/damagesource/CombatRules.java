// Stand-in for Minecraft's CombatRules: how armour and toughness reduce incoming damage.
package net.minecraft.world.damagesource;

public class CombatRules {
    public static float m_19272_(float damage, float armor, float toughness) {
        float breakdown = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor - damage / breakdown, armor * 0.2F);
        effective = Math.min(20.0F, effective);
        return damage * (1.0F - effective / 25.0F);
    }
}
