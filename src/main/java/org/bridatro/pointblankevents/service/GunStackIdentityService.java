package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-stack identity for gun items.
 *
 * Every gun stack can carry a UUID stamped on its {@link CompoundTag},
 * stored as two longs. An all-zero pair means "no id".
 */
public final class GunStackIdentityService {

    private static final String KEY_ID_MOST = "mid";
    private static final String KEY_ID_LEAST = "lid";

    private GunStackIdentityService() {
    }

    @Nullable
    public static UUID readId(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof GunItem)) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return null;
        }
        long most = tag.m_128454_(KEY_ID_MOST);
        long least = tag.m_128454_(KEY_ID_LEAST);
        // An all-zero pair is the "no id" marker, so a UUID whose two halves are both zero can
        // never be used as an id.
        if (most == 0L && least == 0L) {
            return null;
        }
        return new UUID(most, least);
    }

    /**
     * No item-type check here, but readId ignores the stamp on anything that is not a GunItem.
     */
    public static void assignFreshId(@NotNull ItemStack stack) {
        // A random (version 4) UUID always has version bits set in the high long, so a fresh id
        // never equals the all-zero marker.
        UUID fresh = UUID.randomUUID();
        CompoundTag tag = stack.m_41784_();
        tag.m_128356_(KEY_ID_MOST, fresh.getMostSignificantBits());
        tag.m_128356_(KEY_ID_LEAST, fresh.getLeastSignificantBits());
    }

    /**
     * If the gun item at {@code slotIndex} shares its id with any other slot
     * in the inventory, stamp a fresh id on the stack at {@code slotIndex}
     * and leave every other stamp untouched. Returns {@code true} when a
     * re-stamp happened.
     */
    public static boolean resolveConflict(@NotNull Player player, int slotIndex) {
        Inventory inventory = player.m_150109_();
        if (slotIndex < 0 || slotIndex >= inventory.m_6643_()) {
            return false;
        }
        ItemStack candidate = inventory.m_8020_(slotIndex);
        UUID candidateId = readId(candidate);
        if (candidateId == null) {
            return false;
        }
        for (int index = 0; index < inventory.m_6643_(); index++) {
            if (index == slotIndex) {
                continue;
            }
            if (candidateId.equals(readId(inventory.m_8020_(index)))) {
                // Only the candidate is re-stamped, and the loop stops at the first match, so at
                // most one stamp changes per call.
                assignFreshId(candidate);
                return true;
            }
        }
        return false;
    }

    /**
     * Walk every slot and re-stamp duplicate ids. Returns the number of
     * stacks that were re-stamped.
     */
    public static int resolveAllConflicts(@NotNull Player player) {
        Inventory inventory = player.m_150109_();
        Set<UUID> seen = new HashSet<>();
        int repaired = 0;
        for (int index = 0; index < inventory.m_6643_(); index++) {
            ItemStack stack = inventory.m_8020_(index);
            UUID id = readId(stack);
            if (id == null) {
                continue;
            }
            // A repeat fails add, so the first stack in slot order keeps its id and every later
            // holder of it is re-stamped.
            if (!seen.add(id)) {
                assignFreshId(stack);
                UUID replacement = readId(stack);
                if (replacement != null) {
                    // Registering the new id means a later slot that already carries it is still
                    // counted as a duplicate.
                    seen.add(replacement);
                }
                repaired++;
            }
        }
        return repaired;
    }
}
