/*
 * Exposes the ammo item's entity builder to mod code through a Mixin-generated getter.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import com.vicmatskiv.pointblank.entity.EntityBuilder;
import com.vicmatskiv.pointblank.item.AmmoItem;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link AmmoItem}'s {@code entityBuilder} field.
 */
@Mixin(AmmoItem.class)
public interface AmmoItemEntityBuilderAccessor {
    /**
     * The result may be null; with remap off, the field is matched by its plain name.
     */
    @Accessor(value = "entityBuilder", remap = false)
    @Nullable
    EntityBuilder<?, ?> pointblankevents$entityBuilder();
}
