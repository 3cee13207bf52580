// Stand-in for PointBlank's HurtingItem: an item whose hits deal damage and may explode.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.explosion.CustomExplosion;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class HurtingItem extends Item {
    private final String name;
    private final float damage;
    private final ExplosionProvider.ExplosionDescriptor explosion;

    public HurtingItem(Item.Properties properties, HurtingItem.Builder<?> builder) {
        super(properties);
        this.name = builder.getName();
        this.damage = builder.damage;
        this.explosion = builder.explosion;
    }

    public String getName() {
        return name;
    }

    public float getDamage() {
        return damage;
    }

    public ExplosionProvider.ExplosionDescriptor getExplosion() {
        return explosion;
    }

    protected float damageFor(ItemStack gunStack) {
        return damage;
    }

    public float hurtEntity(LivingEntity player, EntityHitResult entityHitResult, Entity projectile, ItemStack gunStack) {
        Entity target = entityHitResult.m_82443_();
        float amount = damageFor(gunStack);
        DamageSource source = damageSource(player, projectile);
        if (source == null || amount <= 0 || !target.m_6469_(source, amount)) {
            return 0.0F;
        }
        return amount;
    }

    static DamageSource damageSource(LivingEntity shooter, Entity projectile) {
        if (projectile == null && shooter instanceof Player player) {
            return player.m_269291_().m_269075_(player);
        }
        Entity direct = projectile != null ? projectile : shooter;
        if (direct == null) {
            return null;
        }
        ResourceKey<net.minecraft.world.damagesource.DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("minecraft", shooter instanceof Player ? "player_attack" : "mob_projectile"));
        return direct.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_203636_(key)
                .map(holder -> new DamageSource(holder, direct, shooter))
                .orElse(shooter instanceof Player player ? player.m_269291_().m_269075_(player) : null);
    }

    public void explodeProjectile(Entity projectile) {
        Entity owner = projectile instanceof net.minecraft.world.entity.projectile.Projectile p ? p.m_19749_() : null;
        explode(projectile.m_9236_(), projectile, damageSource(owner instanceof LivingEntity l ? l : null, projectile),
                projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_());
    }

    public void explode(Level level, Entity entity, DamageSource damageSource, double posX, double posY, double posZ) {
        if (explosion == null || level.f_46443_) {
            return;
        }
        CustomExplosion.explode(level, this, entity, damageSource, null, posX, posY, posZ,
                explosion.power(), explosion.fire(), null, true);
    }

    public static class Builder<T extends HurtingItem.Builder<T>> extends ItemBuilder<T> {
        protected float damage;
        protected ExplosionProvider.ExplosionDescriptor explosion;

        @Override
        public ItemBuilder<?> withJsonObject(JsonObject obj) {
            super.withJsonObject(obj);
            this.damage = (float) num(obj, "damage", 5.0);
            if (obj.get("explosion") instanceof JsonObject e) {
                this.explosion = new ExplosionProvider.ExplosionDescriptor((float) num(e, "power", 2.0),
                        e.has("fire") && e.get("fire").getAsBoolean());
            }
            return this;
        }
    }
}
