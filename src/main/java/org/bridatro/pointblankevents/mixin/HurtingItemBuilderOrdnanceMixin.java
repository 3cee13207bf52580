/*
 * Stores, on each HurtingItem builder, the ordnance profile parsed from the JSON it is given, and
 * hands it out through OrdnanceSource. Parsing runs after withJsonObject returns.
 * HurtingItemOrdnanceMixin reads the stored profile when the builder is passed to a new
 * HurtingItem, so the JSON must be applied before the item is built. A later withJsonObject call
 * replaces the stored profile.
 */
package org.bridatro.pointblankevents.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.item.HurtingItem;
import com.vicmatskiv.pointblank.item.ItemBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventOrdnance;
import org.bridatro.pointblankevents.service.OrdnanceSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the ordnance profile declared in the builder's JSON so that
 * {@link HurtingItemOrdnanceMixin} can bind it to the built item.
 */
@Mixin(HurtingItem.Builder.class)
public abstract class HurtingItemBuilderOrdnanceMixin implements OrdnanceSource {

    /**
     * Each builder has its own copy; it stays null if withJsonObject is never called on this
     * builder.
     */
    @Unique
    @Nullable
    private PBEventOrdnance.Profile pointblankevents$ordnance;

    @Inject(method = "withJsonObject(Lcom/google/gson/JsonObject;)Lcom/vicmatskiv/pointblank/item/ItemBuilder;", at = @At("RETURN"), remap = false)
    private void pointblankevents$parseOrdnance(@NotNull JsonObject obj, CallbackInfoReturnable<ItemBuilder<?>> cir) {
        // A name is passed on only when it is a JSON primitive; a missing key, JSON null, object
        // or array all hand the parser null.
        JsonElement name = obj.get("name");
        pointblankevents$ordnance = PBEventOrdnance.parse(obj, name != null && name.isJsonPrimitive() ? name.getAsString() : null);
    }

    @Override
    @Nullable
    public PBEventOrdnance.Profile pointblankevents$declaredOrdnance() {
        return pointblankevents$ordnance;
    }
}
