/*
 * Carries extra per-gun data from a gun's JSON definition to the built GunItem. When the builder
 * reads its JSON object, four parsers fill builder fields with item attribute grants, combat
 * rules, combat trait references and a heat profile. When build returns, each field is registered
 * against the new item. withJsonObject must run before build for the fields to hold parsed data;
 * otherwise all four are registered as null.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GunItem.Builder.class)
public abstract class GunItemBuilderAttributeMixin {
    /**
     * These fields live on each builder instance, so every builder carries its own parsed data
     * from the parse hook to the build hook.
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

    @Unique
    @Nullable
    private PBEventGunHeat.Profile pointblankevents$heat;

    @Inject(method = "withJsonObject(Lcom/google/gson/JsonObject;)Lcom/vicmatskiv/pointblank/item/GunItem$Builder;", at = @At("RETURN"), remap = false)
    private void pointblankevents$parseAttributes(@NotNull JsonObject obj, CallbackInfoReturnable<GunItem.Builder> cir) {
        // A missing or non-primitive name, such as one given as a JSON object, is passed as null
        // to every parser.
        JsonElement name = obj.get("name");
        pointblankevents$grants = PBEventItemAttributes.parse(
                obj,
                name != null && name.isJsonPrimitive() ? name.getAsString() : null);
        pointblankevents$combatRules = PBEventCombatRules.parse(
                obj,
                name != null && name.isJsonPrimitive() ? name.getAsString() : null);
        pointblankevents$combatTraits = PBEventCombatTraits.parseReferences(
                obj,
                name != null && name.isJsonPrimitive() ? name.getAsString() : null);
        pointblankevents$heat = PBEventGunHeat.parse(
                obj,
                name != null && name.isJsonPrimitive() ? name.getAsString() : null);
    }

    @Inject(method = "build(Ljava/lang/String;)Lcom/vicmatskiv/pointblank/item/GunItem;", at = @At("RETURN"), remap = false)
    private void pointblankevents$bindAttributes(String namespace, CallbackInfoReturnable<GunItem> cir) {
        // The same built item receives all four registrations, in the order grants, rules, traits,
        // heat.
        PBEventItemAttributes.register(cir.getReturnValue(), pointblankevents$grants);
        PBEventCombatRules.register(cir.getReturnValue(), pointblankevents$combatRules);
        PBEventCombatTraits.register(cir.getReturnValue(), pointblankevents$combatTraits);
        PBEventGunHeat.register(cir.getReturnValue(), pointblankevents$heat);
    }
}
