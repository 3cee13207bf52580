// Stand-in for Minecraft's MobEffect: a status effect kind with a category, a colour and a per-tick action.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Whether this tick of an instance with the given remaining duration should run the effect. */
    public boolean m_6584_(int duration, int amplifier) {
        int interval;
        if (this == MobEffects.f_19605_) {
            interval = 50 >> amplifier;
        } else if (this == MobEffects.f_19614_) {
            interval = 25 >> amplifier;
        } else {
            return false;
        }
        return interval <= 0 || duration % interval == 0;
    }

    /** Runs the effect once on its holder: regeneration heals, poison hurts down to one health. */
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) {
                entity.m_5634_(1.0F);
            }
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) {
                entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
            }
        }
    }

    public Component m_19482_() {
        return Component.m_237115_(m_19481_());
    }

    public String m_19481_() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** Forge: items that cure this effect; the stand-in has no milk bucket, so none by default. */
    public List<ItemStack> getCurativeItems() {
        return new ArrayList<>();
    }

    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    }
}
