// Stand-in for Minecraft's CreativeModeTab: title, icon and the items its generator lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.generator = builder.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** buildContents: runs the tab's generator and keeps what it lists. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Each stack is kept as given; the game's output rejects a stack whose count is not one,
        // and a stack added twice.
        generator.accept(parameters, displayItems::add);
    }

    /** getDisplayItems: what the last build listed, for the stand-in client to show. */
    public List<ItemStack> m_260957_() {
        return displayItems;
    }

    @Override
    public String toString() {
        return "CreativeModeTab[" + (title == null ? "" : title.getString()) + ", icon " + (icon == null ? null : icon.get()) + "]";
    }

    public interface Output {
        void m_246342_(ItemStack stack);
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, RegistryAccess holders) {
    }

    public static class Builder {
        private Component title;
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator = (parameters, output) -> { };

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            // The listed tabs are ignored, so no order among tabs is kept.
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
