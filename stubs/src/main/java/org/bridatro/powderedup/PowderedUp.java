// Stand-in for the PowderedUp mod entry point: registers its grenade entity type with the host.
package org.bridatro.powderedup;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import org.bridatro.powderedup.entity.GrenadeEntity;

@Mod("powderedup")
public class PowderedUp {
    public static final EntityType<GrenadeEntity> GRENADE = EntityType.Builder
            .<GrenadeEntity>m_20704_(GrenadeEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1).m_20712_("grenade");

    public PowderedUp() {
        DeferredRegister<EntityType<?>> entityTypes =
                DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "powderedup");
        entityTypes.register("grenade", () -> GRENADE);
        entityTypes.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
