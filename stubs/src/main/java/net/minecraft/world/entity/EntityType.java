// Stand-in for Minecraft's EntityType: a factory, size and category for one kind of entity, plus its tags; vanilla types register themselves.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F,
            living(20.0).m_22268_(Attributes.f_22284_, 2.0));
    public static final EntityType<Zombie> f_20458_ = vanilla("husk", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F,
            living(20.0).m_22268_(Attributes.f_22284_, 2.0));
    public static final EntityType<Monster> f_20524_ = vanilla("skeleton", Monster::new, MobCategory.MONSTER, 0.6F, 1.99F,
            living(20.0), "skeletons");
    public static final EntityType<Monster> f_20558_ = vanilla("creeper", Monster::new, MobCategory.MONSTER, 0.6F, 1.7F,
            living(20.0));
    public static final EntityType<Monster> f_20513_ = vanilla("pillager", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F,
            living(24.0), "raiders");
    public static final EntityType<Monster> f_20568_ = vanilla("evoker", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F,
            living(24.0), "raiders");
    public static final EntityType<Monster> f_20518_ = vanilla("ravager", Monster::new, MobCategory.MONSTER, 1.95F, 2.2F,
            living(100.0).m_22268_(Attributes.f_22278_, 0.75), "raiders");
    public static final EntityType<Mob> f_20510_ = vanilla("pig", Mob::new, MobCategory.CREATURE, 0.9F, 0.9F,
            living(10.0));
    public static final EntityType<Mob> f_20555_ = vanilla("chicken", Mob::new, MobCategory.CREATURE, 0.4F, 0.7F,
            living(4.0));
    public static final EntityType<Mob> f_20460_ = vanilla("iron_golem", Mob::new, MobCategory.MISC, 1.4F, 2.7F,
            living(100.0).m_22268_(Attributes.f_22278_, 1.0));
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F,
            null);
    public static final EntityType<PrimedTnt> f_20515_ = vanilla("tnt", PrimedTnt::new, MobCategory.MISC, 0.98F, 0.98F,
            null);
    /**
     * Every type made by vanilla() saves with its entity, so this player type is serializable
     * here, while Minecraft builds its player type with saving turned off.
     */
    public static final EntityType<Player> f_20532_ = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F,
            living(20.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22286_));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final Set<ResourceLocation> tags = new HashSet<>();
    private ResourceLocation vanillaKey;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean canSerialize) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
    }

    private static AttributeSupplier.Builder living(double maxHealth) {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, maxHealth);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category,
                                                          float width, float height, AttributeSupplier.Builder attributes,
                                                          String... tags) {
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), false, true);
        type.vanillaKey = new ResourceLocation("minecraft", name);
        if (attributes != null) {
            DefaultAttributes.put((EntityType<? extends LivingEntity>) type, attributes.m_22265_());
        }
        for (String tag : tags) {
            type.tags.add(new ResourceLocation("minecraft", tag));
        }
        ForgeRegistries.ENTITY_TYPES.register(type.vanillaKey, type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        // Where the registry gives no key, this falls back to the key vanilla() set, which is null
        // for a Builder-made type; Minecraft's entity type registry is defaulted, so its lookup
        // gives the default key instead of null.
        return key != null ? key : type.vanillaKey;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** Built-in vanilla tags, or tags bound to the entity type registry by tag loading. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag.f_203868_()) || ForgeRegistries.ENTITY_TYPES.tags().getReverseTag(this)
                .map(reverse -> reverse.getTagKeys().anyMatch(tag::equals)).orElse(false);
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.unknown" : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "unregistered entity type" : key.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            return this; // tracking range: no client tracking in the stand-in
        }

        public Builder<T> m_20717_(int interval) {
            return this; // update interval: no client tracking in the stand-in
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            // The id is ignored here; Minecraft uses it only to look up a data-fixer type for a
            // type that saves, and registers nothing at this step either.
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize);
        }
    }
}
