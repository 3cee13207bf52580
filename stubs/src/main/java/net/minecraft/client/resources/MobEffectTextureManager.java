// Stand-in for Minecraft's MobEffectTextureManager: the atlas sprite named after a mob effect's registry id.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectTextureManager {
    public TextureAtlasSprite m_118732_(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return new TextureAtlasSprite(id == null ? null : ResourceLocation.fromNamespaceAndPath(id.m_135827_(), "mob_effect/" + id.m_135815_()));
    }
}
