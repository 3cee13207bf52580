package org.bridatro.pointblankevents.service;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;

/**
 * "Unidentified" weapons are placeholder items carrying a gun definition and an
 * optional roll table in an NBT marker. {@link #resolve} swaps them for a freshly
 * rolled gun.
 */
public enum UnidentifiedGunService {
    /**
     * An enum with no constants cannot be instantiated, so it serves as a static holder.
     */
    ;

    public static final String TAG = "PBEUnidentified";
    private static final String DEFINITION_KEY = "definition";
    private static final String TABLE_KEY = "table";

    /** A placeholder standing in for one not-yet-rolled gun of {@code definition} (rolled from {@code tableId}, possibly empty). */
    @NotNull
    public static ItemStack placeholder(@NotNull GunDefinition definition, @NotNull String tableId) {
        // The marker keeps the definition id and table id. An empty table id makes resolve use the
        // definition's default roll.
        var stack = new ItemStack(definition.baseItem());
        var marker = new CompoundTag();
        marker.m_128359_(DEFINITION_KEY, definition.id().toString());
        marker.m_128359_(TABLE_KEY, tableId);
        stack.m_41784_().m_128365_(TAG, marker);
        stack.m_41714_(Component.m_237115_("item.pointblankevents.unidentified")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        var lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237115_("item.pointblankevents.unidentified.lore")
                        .m_130940_(ChatFormatting.DARK_GRAY))));
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }

    public static boolean isUnidentified(@NotNull ItemStack stack) {
        // The tag is checked first so that reading the marker is only attempted on stacks that
        // have one.
        return stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG);
    }

    @Nullable
    public static ResourceLocation definitionId(@NotNull ItemStack stack) {
        return isUnidentified(stack)
                ? ResourceLocation.m_135820_(stack.m_41784_().m_128469_(TAG).m_128461_(DEFINITION_KEY)) : null;
    }

    @NotNull
    public static String tableId(@NotNull ItemStack stack) {
        return isUnidentified(stack) ? stack.m_41784_().m_128469_(TAG).m_128461_(TABLE_KEY) : "";
    }

    /** Roll the real gun for {@code placeholder} and return it (keeping the stack size); other stacks are returned as is, and a placeholder whose definition is gone comes back as a copy without the marker. */
    @NotNull
    public static ItemStack resolve(@NotNull Player player, @NotNull ItemStack placeholder) {
        if (!isUnidentified(placeholder)) return placeholder;
        var marker = placeholder.m_41784_().m_128469_(TAG);
        var definition = definitionOf(marker);
        // A definition that is gone or has no base item cannot be rolled. The marker is stripped
        // from a copy so the stack stops counting as a placeholder and the input is left
        // unchanged.
        if (definition == null || definition.baseItem() == null) {
            var stripped = placeholder.m_41777_();
            stripped.m_41784_().m_128473_(TAG);
            return stripped;
        }
        var tableId = marker.m_128461_(TABLE_KEY);
        // The seed is drawn from the player's random source, so two identical placeholders roll
        // different guns.
        long seed = player.m_217043_().m_188505_();
        var roll = tableId.isEmpty()
                ? GunRoller.roll(definition, seed, 0.0F)
                : GunRoller.rollTable(definition, tableId, seed, 0.0F);
        var gun = new ItemStack(definition.baseItem());
        GunRoller.apply(gun, roll);
        // The rolled gun takes the placeholder's count, so a stacked placeholder yields that many
        // copies of one roll.
        gun.m_41764_(placeholder.m_41613_());
        return gun;
    }

    /** Replace a placeholder in inventory menu slot {@code slot} with its rolled gun (no-op for other stacks or out-of-range slots). */
    public static void resolveSlot(@NotNull Player player, int slot) {
        // Bounds are checked against the inventory menu's slot list because slot indices come from
        // the caller.
        if (slot < 0 || slot >= player.f_36095_.f_38839_.size()) return;
        Slot container = player.f_36095_.m_38853_(slot);
        var stack = container.m_7993_();
        if (!isUnidentified(stack)) return;
        container.m_5852_(resolve(player, stack));
        player.f_36095_.m_38946_();
    }

    @Nullable
    private static GunDefinition definitionOf(@NotNull CompoundTag marker) {
        // An unparsable stored id gives null and is treated the same as a missing definition.
        var id = ResourceLocation.m_135820_(marker.m_128461_(DEFINITION_KEY));
        return id == null ? null : PBEventGunDefinitions.get(id);
    }
}
