// Stand-in for Minecraft's Player: a living entity with a game profile, an inventory and its menu, and chat messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu f_36095_;
    private final GameProfile gameProfile;
    private final List<Component> systemMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.f_19820_ = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory);
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Swimming, fall flying and spin attack poses get 1.62 here, but the game gives them 0.4.
        return pose == Pose.CROUCHING ? 1.27F : 1.62F;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** Throws the stack out as an item entity just below the eyes, moving the way the player looks. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        // No pickup delay, spread or thrower is set, so includeThrower is ignored; the game adds a
        // 40-tick pickup delay, and the thrower when that flag is true.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_20256_(m_20154_().m_82490_(0.3));
        m_9236_().m_7967_(item);
        return item;
    }

    /** A step of the player: every main-inventory stack gets its item's inventory tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Armour and offhand stacks get no tick here, but the game ticks those too.
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (!stack.m_41619_()) {
                stack.m_41720_().m_6883_(stack, m_9236_(), this, slot, slot == inventory.f_35977_);
            }
        }
    }

    public float m_36336_() {
        return (float) m_21133_(Attributes.f_22286_);
    }

    /** Operator-only items in the creative tab: not granted to stand-in players. */
    public boolean m_36337_() {
        return false;
    }

    @Override
    public void m_213846_(Component message) {
        systemMessages.add(message);
    }

    /** Messages this player has received, oldest first (the stand-in's chat window). */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return inventory.f_35975_;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        // Fixed here; in the game it follows the player's setting.
        return HumanoidArm.RIGHT;
    }
}
