// Stand-in for Curios' CuriosApi: each living entity gets a curios inventory with the standard slot types.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class CuriosApi {
    private static final String[] SLOT_TYPES = {"charm", "necklace", "ring"};
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {
    }

    /**
     * Always gives a present inventory, unlike Curios, which reads the entity's capability and can
     * return an empty LazyOptional.
     */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        return LazyOptional.of(() -> INVENTORIES.computeIfAbsent(livingEntity, entity -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            for (String id : SLOT_TYPES) {
                // Slot types and sizes are fixed here, two ring slots and one of each other, while
                // Curios builds them from its slot data.
                Stacks stacks = new Stacks(id.equals("ring") ? 2 : 1);
                curios.put(id, () -> stacks);
            }
            return () -> curios;
        }));
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] stacks;

        Stacks(int size) {
            stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.f_41583_);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
