/*
 * Extends attachment item building with three extra lists read from the attachment's JSON:
 * attribute grants, combat rules and combat trait references. Parsing happens after the builder
 * has processed the JSON object, and the results are stored on the builder instance. When build
 * returns, all three lists are handed to their registries together with the newly built item, so
 * withJsonObject is expected to run before build.
 */
package org.bridatro.pointblankevents.mixin.attachment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.item.AttachmentItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Parses {@link PBEventItemAttributes} grants, {@link PBEventCombatRules} rules and
 * {@link PBEventCombatTraits} references from an attachment's JSON object, then
 * registers them for the item once the builder has built it.
 */
@Mixin(AttachmentItem.Builder.class)
public abstract class AttachmentItemBuilderAttributeMixin {

    /**
     * Per-builder state that stays null until withJsonObject runs; a later withJsonObject call
     * overwrites all three lists.
     */
    @Unique
    @Nullable
    private List<PBEventItemAttributes.Grant> pointblankevents$grants;

    @Unique
    @Nullable
    private List<PBEventCombatRules.Rule> pointblankevents$combatRules;

    @Unique
    @Nullable
    private List<ResourceLocation> pointblankevents$combatTraits;

    /**
     * Injecting at RETURN runs this after the builder's own handling of the same JSON object.
     */
    @Inject(method = "withJsonObject(Lcom/google/gson/JsonObject;)Lcom/vicmatskiv/pointblank/item/AttachmentItem$Builder;",
            at = @At("RETURN"),
            remap = false)
    private void pointblankevents$parseAttributes(@NotNull JsonObject obj,
                                                  CallbackInfoReturnable<AttachmentItem.Builder> cir) {
        // A missing or non-primitive name becomes null for all three parsers, which also receive
        // the whole object.
        JsonElement name = obj.get("name");
        pointblankevents$grants = PBEventItemAttributes.parse(
                obj, name != null && name.isJsonPrimitive() ? name.getAsString() : null);
        pointblankevents$combatRules = PBEventCombatRules.parse(
                obj, name != null && name.isJsonPrimitive() ? name.getAsString() : null);
        pointblankevents$combatTraits = PBEventCombatTraits.parseReferences(
                obj, name != null && name.isJsonPrimitive() ? name.getAsString() : null);
    }

    /**
     * Fires after build, so the return value is the finished item the lists are bound to.
     */
    @Inject(method = "build()Lcom/vicmatskiv/pointblank/item/AttachmentItem;",
            at = @At("RETURN"),
            remap = false)
    private void pointblankevents$bindAttributes(CallbackInfoReturnable<AttachmentItem> cir) {
        // If withJsonObject never ran, these fields are still null and that null is passed to each
        // register call as is.
        PBEventItemAttributes.register(cir.getReturnValue(), pointblankevents$grants);
        PBEventCombatRules.register(cir.getReturnValue(), pointblankevents$combatRules);
        PBEventCombatTraits.register(cir.getReturnValue(), pointblankevents$combatTraits);
    }
}
