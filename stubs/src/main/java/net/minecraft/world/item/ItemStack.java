// Stand-in for Minecraft's ItemStack: item, count and tag, enough for the mod to run.
package net.minecraft.world.item;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    public static final DecimalFormat f_41584_ = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private static final String MODIFIERS = "AttributeModifiers";

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this.item = item == null ? null : item.m_5456_();
        this.count = this.item == null ? 0 : 1;
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item);
        stack.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item);
        copy.count = count;
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, Tag.TAG_COMPOUND)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            Component named = Component.Serializer.m_130701_(display.m_128461_("Name"));
            // A Name that does not parse stays in the tag here; the game's ItemStack removes it
            // before falling back to the item's name.
            if (named != null) {
                return named;
            }
        }
        return Component.m_237115_(m_41720_().m_5524_());
    }

    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public Component m_41611_() {
        // Plain brackets only; the game's version also adds the rarity colour, italics for a
        // custom name and an item hover event.
        return Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]");
    }

    public boolean m_41790_() {
        return tag != null && tag.m_128425_("Enchantments", Tag.TAG_LIST) && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty();
    }

    public boolean m_204117_(TagKey<Item> key) {
        return ForgeRegistries.ITEMS.tags().getReverseTag(m_41720_())
                .map(reverse -> reverse.getTagKeys().anyMatch(key::equals)).orElse(false);
    }

    /** Modifiers kept in the stack's AttributeModifiers list, then those ItemAttributeModifierEvent adds (Forge). */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> out = ArrayListMultimap.create();
        // With no stored list the result starts empty here, whereas the game's version falls back
        // to the item's own default modifiers before the Forge event runs.
        ListTag list = tag == null ? new ListTag() : tag.m_128437_(MODIFIERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128441_("Slot") && !entry.m_128461_("Slot").equals(slot.name().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("AttributeName"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            if (attribute != null) {
                AttributeModifier.Operation[] ops = AttributeModifier.Operation.values();
                UUID uuid = entry.m_128342_("UUID");
                out.put(attribute, new AttributeModifier(uuid, entry.m_128461_("Name"), entry.m_128459_("Amount"),
                        ops[Math.floorMod(entry.m_128451_("Operation"), ops.length)]));
            }
        }
        MinecraftForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this, slot, out));
        return out;
    }

    public void m_41643_(Attribute attribute, AttributeModifier modifier, EquipmentSlot slot) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(MODIFIERS, Tag.TAG_LIST)) {
            root.m_128365_(MODIFIERS, new ListTag());
        }
        CompoundTag entry = new CompoundTag();
        ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
        entry.m_128359_("AttributeName", String.valueOf(id));
        entry.m_128359_("Name", modifier.m_22214_());
        entry.m_128347_("Amount", modifier.m_22218_());
        entry.m_128405_("Operation", modifier.m_22217_().ordinal());
        entry.m_128362_("UUID", modifier.m_22209_());
        if (slot != null) {
            entry.m_128359_("Slot", slot.name().toLowerCase(Locale.ROOT));
        }
        root.m_128437_(MODIFIERS, Tag.TAG_COMPOUND).add(entry);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
