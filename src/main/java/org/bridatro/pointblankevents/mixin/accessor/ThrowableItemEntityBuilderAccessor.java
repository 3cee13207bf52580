/*
 * Exposes the throwable item's entity builder through a generated getter, like the ammo item
 * accessor.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import com.vicmatskiv.pointblank.entity.EntityBuilder;
import com.vicmatskiv.pointblank.item.ThrowableItem;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link ThrowableItem}'s {@code entityBuilder} field.
 */
@Mixin(ThrowableItem.class)
public interface ThrowableItemEntityBuilderAccessor {
    /**
     * May return null, so callers must check it; with remap off, the name must match exactly.
     */
    @Accessor(value = "entityBuilder", remap = false)
    @Nullable
    EntityBuilder<?, ?> pointblankevents$entityBuilder();
}
