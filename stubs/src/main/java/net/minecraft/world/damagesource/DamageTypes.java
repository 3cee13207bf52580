// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types, registered into the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Loading this class registers each type into a static registry; in Minecraft the keys only name
 * types loaded from datapacks.
 */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268612_ = register("in_wall", "inWall");
    public static final ResourceKey<DamageType> f_268585_ = register("cramming", "cramming");
    public static final ResourceKey<DamageType> f_268469_ = register("drown", "drown");
    public static final ResourceKey<DamageType> f_268576_ = register("hot_floor", "hotFloor");
    public static final ResourceKey<DamageType> f_268441_ = register("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> f_268752_ = register("outside_border", "outsideBorder");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");

    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ForgeRegistry.<DamageType>forKey(Registries.f_268580_).register(id, new DamageType(msgId));
        return ResourceKey.m_135785_(Registries.f_268580_, id);
    }
}
