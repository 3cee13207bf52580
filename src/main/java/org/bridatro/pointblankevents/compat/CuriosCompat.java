package org.bridatro.pointblankevents.compat;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Every {@code top.theillusivec4.curios} reference lives in {@link Bridge}, so callers of
 * {@link #equipped} / {@link #isLoaded} never resolve Curios when it is absent and
 * Curios-hosted combat traits simply contribute nothing.
 */
public enum CuriosCompat {
    /**
     * The enum has no constants; it only holds static members and cannot be instantiated.
     */
    ;

    public static final String MOD_ID = "curios";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is null until the first isLoaded call, then caches ModList's answer. A race between
     * threads only repeats the query.
     */
    @Nullable
    private static volatile Boolean loaded;
    /**
     * This is set only by disable and never cleared, so one linkage failure turns Curios lookups
     * off for the rest of the session.
     */
    private static volatile boolean unavailable;
    private static volatile boolean warned;

    /**
     * One occupied Curios slot: which stack, and where it sits (type id and index within
     * that type's handler).
     */
    public record EquippedStack(ItemStack stack, String slotType, int slotIndex) {
    }

    /**
     * Occupied Curios slots of {@code entity}, in slot order. Empty when Curios is absent,
     * holds nothing, or has become unusable this session.
     */
    @NotNull
    public static List<EquippedStack> equipped(@NotNull LivingEntity entity) {
        if (!isLoaded() || unavailable) {
            return List.of();
        }
        try {
            return Bridge.equipped(entity);
        } catch (LinkageError error) {
            disable(error);
            return List.of();
        }
    }

    public static boolean isLoaded() {
        Boolean result = loaded;
        if (result == null) {
            result = ModList.get().isLoaded(MOD_ID);
            loaded = result;
        }
        return result;
    }

    private static void disable(@NotNull Throwable throwable) {
        unavailable = true;
        // Only the first failure is logged; later failures are silent.
        if (!warned) {
            warned = true;
            LOGGER.warn("[PBEventCombatTraits] Curios is installed but its inventory API could not be read; "
                    + "Curio-hosted combat traits are disabled", throwable);
        }
    }

    /**
     * The only code that names Curios classes; loaded solely when Curios is present
     * (see the enum doc).
     */
    private static final class Bridge {

        @NotNull
        static List<EquippedStack> equipped(@NotNull LivingEntity entity) {
            // An entity without a Curios inventory yields an empty Optional, and hence an empty
            // list.
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(entity).resolve().orElse(null);
            if (inventory == null) {
                return List.of();
            }
            List<EquippedStack> result = new ArrayList<>();
            for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
                ICurioStacksHandler slotHandler = entry.getValue();
                // Null handlers are skipped, so one missing slot type does not abort the scan of
                // the others.
                if (slotHandler == null) {
                    continue;
                }
                IDynamicStackHandler stacks = slotHandler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    // Stacks for which m_41619_() is true are left out, so slot indices in the
                    // result can have gaps.
                    if (!stack.m_41619_()) {
                        result.add(new EquippedStack(stack, entry.getKey(), slot));
                    }
                }
            }
            // Immutable snapshot; the shared empty list when nothing is equipped.
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }
    }
}
