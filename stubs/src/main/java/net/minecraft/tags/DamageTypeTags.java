// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268419_ = create("is_freezing");
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    public static final TagKey<DamageType> f_268549_ = create("is_fall");
    public static final TagKey<DamageType> f_268581_ = create("is_drowning");
    public static final TagKey<DamageType> f_268745_ = create("is_fire");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
