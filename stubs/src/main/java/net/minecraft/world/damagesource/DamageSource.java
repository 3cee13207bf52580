// Stand-in for Minecraft's DamageSource: a damage type with the direct and the causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public DamageType m_269415_() {
        return type.value();
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203543_().map(key::equals).orElse(false);
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_269415_().f_268677_() + ")";
    }
}
