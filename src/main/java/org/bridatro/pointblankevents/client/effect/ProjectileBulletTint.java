package org.bridatro.pointblankevents.client.effect;

import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.Effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.client.texture.GreyscaleTextures;
import org.bridatro.pointblankevents.mixin.client.AbstractEffectColorAccessor;
import org.bridatro.pointblankevents.mixin.client.AttachedProjectileEffectAccessor;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.service.GunProjectileContext;
import org.bridatro.pointblankevents.util.BulletTint;

/// Resolves the {@link BulletTint} for a gun projectile and stamps it directly onto the bullet
/// effect the shot spawned
public final class ProjectileBulletTint {
    private ProjectileBulletTint() {}

    /// {@code effect} must implement {@link ITintedEffect}; anything else, or an effect that already
    /// carries a tint, is ignored, so call sites do not need to check first
    ///
    /// When a tint applies, the effect's texture is swapped for its greyscale copy so the tint can
    /// colour it; an attached projectile effect also has its cached render type reset
    public static void stamp(@NotNull Effect effect, @Nullable Entity projectile, int part) {
        // Because of the null check, a second stamp on the same effect does nothing, so a texture
        // that is already greyscale is not swapped again.
        if (effect instanceof ITintedEffect tintedEffect && tintedEffect.pointblankevents$getBulletTint() == null) {
            BulletTint tint = resolve(projectile, part);
            if (tint == null) {
                return;
            }
            // The tint is recorded even when the effect has no texture to swap.
            tintedEffect.pointblankevents$setBulletTint(tint);

            ResourceLocation texture = effect.getTexture();
            if (texture != null) {
                ((AbstractEffectColorAccessor) effect).setTexture(GreyscaleTextures.of(texture));
                // Cleared after the swap so any render type cached for the previous texture is not
                // reused.
                if (effect instanceof AttachedProjectileEffect) {
                    ((AttachedProjectileEffectAccessor) effect).setRenderType(null);
                }
            }
        }
    }

    /// The tint for a projectile, or {@code null} when it should keep its source colour (no living
    /// shooter, no tint, an empty tint, or a tint that does not cover {@code part})
    ///
    /// Prefers the tint captured on the projectile at fire time over the shooter's current
    /// main-hand item
    public static @Nullable BulletTint resolve(@Nullable Entity projectile, int part) {
        // The owner check comes before the captured tint is read, so a projectile whose owner is
        // gone or not living gets no tint even if one was captured at fire time.
        if (!(projectile instanceof Projectile proj) || !(proj.m_19749_() instanceof LivingEntity shooter)) {
            return null;
        }
        BulletTint tint = proj instanceof GunProjectileContext context ? context.pointblankevents$getFiringTint() : null;
        if (tint == null) {
            // Fallback reads the shooter's main hand as it is now, which may no longer hold the
            // gun that fired.
            tint = CombatTraitVisuals.bullet(shooter.m_21205_());
        }
        // An empty tint counts as no tint. The part index is passed to covers unchanged.
        if (tint == null || tint.isEmpty() || !tint.covers(part)) {
            return null;
        }
        return tint;
    }
}
