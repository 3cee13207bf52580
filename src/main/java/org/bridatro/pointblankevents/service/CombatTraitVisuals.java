/*
 * Maps gun instance ids to visual effects pushed per owner id, and lets lookups prefer those
 * effects over what the stack itself stores. replace swaps an owner's whole set: the owner's
 * previous gun ids are removed first, then only non-empty effects are added, so an empty map just
 * clears that owner. texture, overlay and bullet each take their field from the mapped effect when
 * set and otherwise read it from the stack.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;

public enum CombatTraitVisuals {
    ;

    private static final Map<UUID, PBEventCombatRules.VisualEffect> BY_GUN = new HashMap<>();
    /**
     * Records which BY_GUN keys each owner added so replace can remove them; both maps are only
     * touched inside synchronized methods.
     */
    private static final Map<Integer, Set<UUID>> BY_OWNER = new HashMap<>();

    public static synchronized void replace(int ownerId,
            @NotNull Map<UUID, PBEventCombatRules.VisualEffect> visuals) {
        // If two owners map the same gun id, the later put wins and replacing either owner removes
        // the entry for both.
        Set<UUID> previous = BY_OWNER.remove(ownerId);
        if (previous != null) {
            for (UUID gunId : previous) BY_GUN.remove(gunId);
        }
        if (visuals.isEmpty()) return;
        Set<UUID> ids = new HashSet<>();
        for (Map.Entry<UUID, PBEventCombatRules.VisualEffect> entry : visuals.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) continue;
            BY_GUN.put(entry.getKey(), entry.getValue());
            ids.add(entry.getKey());
        }
        if (!ids.isEmpty()) BY_OWNER.put(ownerId, ids);
    }

    public static synchronized void clearAll() {
        BY_GUN.clear();
        BY_OWNER.clear();
    }

    @Nullable public static ResourceLocation texture(@Nullable ItemStack stack) {
        PBEventCombatRules.VisualEffect visual = visual(stack);
        // The fallback is per field: a mapped effect without a texture still defers to the texture
        // stored on the stack.
        return visual != null && visual.texture() != null ? visual.texture() : GunTexture.read(stack);
    }

    @Nullable public static GunOverlay overlay(@Nullable ItemStack stack) {
        PBEventCombatRules.VisualEffect visual = visual(stack);
        return visual != null && visual.overlay() != null ? visual.overlay() : GunOverlay.read(stack);
    }

    @Nullable public static BulletTint bullet(@Nullable ItemStack stack) {
        PBEventCombatRules.VisualEffect visual = visual(stack);
        return visual != null && visual.bullet() != null ? visual.bullet() : BulletTint.read(stack);
    }

    @Nullable
    private static synchronized PBEventCombatRules.VisualEffect visual(@Nullable ItemStack stack) {
        // Null, empty or non-gun stacks and stacks without an id get no mapped effect, so callers
        // fall back to the stack readers.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof GunItem)) return null;
        UUID gunId = GunItem.getItemStackId(stack);
        return gunId == null ? null : BY_GUN.get(gunId);
    }
}
