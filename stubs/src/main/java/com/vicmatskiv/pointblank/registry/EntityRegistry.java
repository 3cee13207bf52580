// Stand-in for PointBlank's entity registry: the projectile entity types its items launch.
package com.vicmatskiv.pointblank.registry;

import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class EntityRegistry {
    public static final EntityType<SlowProjectile> SLOW_PROJECTILE = EntityType.Builder
            .<SlowProjectile>m_20704_(SlowProjectile::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1).m_20712_("slow_projectile");
    public static final EntityType<GenericThrowableProjectile> THROWABLE = EntityType.Builder
            .<GenericThrowableProjectile>m_20704_(GenericThrowableProjectile::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1).m_20712_("throwable");
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "pointblank");

    static {
        ENTITY_TYPES.register("slow_projectile", () -> SLOW_PROJECTILE);
        ENTITY_TYPES.register("throwable", () -> THROWABLE);
    }

    private EntityRegistry() {
    }

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
