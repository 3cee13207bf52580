package org.bridatro.pointblankevents.client.dummy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.dummy.DummyLook;
import org.bridatro.pointblankevents.dummy.TestDummy;

/**
 * Draws a {@link TestDummy} as a humanoid, with its readout stacked under the name tag.
 *
 * <p>Each {@link DummyLook} is mapped onto the matching vanilla humanoid model layer and texture,
 * with armour and held items layered on top.
 */
public class TestDummyRenderer extends LivingEntityRenderer<TestDummy, HumanoidModel<TestDummy>> {

    /** Per-line advance in the name tag. */
    private static final double LINE_SPACING = 0.26;

    /** Skip the name tag and readout past this range. */
    private static final double READOUT_RANGE = 48.0;

    /**
     * Both maps are built once and made unmodifiable by Map.copyOf. A look missing from either one
     * falls back at render time.
     */
    private static final Map<DummyLook, ModelLayerLocation> LAYERS = layers();
    private static final Map<DummyLook, ResourceLocation> TEXTURES = textures();

    /** One humanoid per look, so changing look swaps the whole figure and not just a texture on it. */
    private final Map<DummyLook, HumanoidModel<TestDummy>> models = new EnumMap<>(DummyLook.class);

    public TestDummyRenderer(EntityRendererProvider.@NotNull Context context) {
        // This base model is only a placeholder. m_7392_ swaps in the model for the dummy's look
        // before every draw. The shadow radius is 0.5.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5f);
        for (DummyLook look : DummyLook.values()) {
            // Every DummyLook value is looked up here, so each one needs an entry in LAYERS.
            models.put(look, new HumanoidModel<>(context.m_174023_(LAYERS.get(look))));
        }
        // Layer over whichever model is current, so the armour follows a look change.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        // Held items are drawn through the current model, like the armour, so they follow a change
        // of look.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public void m_7392_(@NotNull TestDummy dummy, float entityYaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        HumanoidModel<TestDummy> wanted = models.get(dummy.look());
        // A look with no model keeps whichever model was drawn last.
        if (wanted != null) f_115290_ = wanted;
        super.m_7392_(dummy, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull TestDummy dummy) {
        ResourceLocation texture = TEXTURES.get(dummy.look());
        // Falls back to the default player skin for a look with no texture.
        return texture != null ? texture : DefaultPlayerSkin.m_118626_();
    }

    // ────────────────────────────── the name tag ─────────────────────────────────

    @Override
    protected boolean m_6512_(@NotNull TestDummy dummy) {
        // Shown whenever the dummy is within READOUT_RANGE blocks of the camera.
        return f_114476_.m_114471_(dummy) < READOUT_RANGE * READOUT_RANGE;
    }

    @Override
    protected void m_7649_(@NotNull TestDummy dummy, @NotNull Component name,
                           @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        // Three is only the initial capacity: one name line plus the readout lines. A longer
        // readout simply grows the list.
        List<Component> lines = new ArrayList<>(3);
        // A custom name, if any, heads the tag.
        if (dummy.m_8077_()) lines.add(name);

        // Splitting an empty readout gives one empty string, not an empty array. The check below
        // skips that empty first line.
        String[] readout = dummy.readout().split("\n");
        // The first readout line is coloured by health, the rest are grey.
        if (readout.length > 0 && !readout[0].isEmpty()) {
            lines.add(Component.m_237113_(readout[0]).m_130940_(healthColor(dummy)));
        }
        for (int i = 1; i < readout.length; ++i) {
            lines.add(Component.m_237113_(readout[i]).m_130940_(ChatFormatting.GRAY));
        }

        for (int i = 0; i < lines.size(); ++i) {
            // The push and pop keep each line's offset from adding to the next one, and leave the
            // pose as it arrived.
            pose.m_85836_();
            // Line i is moved by i × 0.26, so the third line sits 0.52 from the first.
            pose.m_85837_(0, -i * LINE_SPACING, 0);
            super.m_7649_(dummy, lines.get(i), pose, buffers, light);
            pose.m_85849_();
        }
    }

    /** Green above half, yellow to a fifth, red to empty — and dark grey once it is dead. */
    private static @NotNull ChatFormatting healthColor(@NotNull TestDummy dummy) {
        if (dummy.m_21224_()) return ChatFormatting.DARK_GRAY;
        // A maximum health of zero or less would divide by zero, so it is treated as empty and
        // shows red.
        float fraction = dummy.m_21233_() > 0 ? dummy.m_21223_() / dummy.m_21233_() : 0f;
        // The thresholds are strict. At exactly half health, for example 10 of 20, the colour is
        // yellow, and at exactly a fifth it is red.
        if (fraction > 0.5f) return ChatFormatting.GREEN;
        return fraction > 0.2f ? ChatFormatting.YELLOW : ChatFormatting.RED;
    }

    // ────────────────────────────── the looks ─────────────────────────────────────

    private static @NotNull Map<DummyLook, ModelLayerLocation> layers() {
        Map<DummyLook, ModelLayerLocation> layers = new EnumMap<>(DummyLook.class);
        layers.put(DummyLook.ZOMBIE, ModelLayers.f_171223_);
        layers.put(DummyLook.HUSK, ModelLayers.f_171188_);
        layers.put(DummyLook.DROWNED, ModelLayers.f_171136_);
        layers.put(DummyLook.SKELETON, ModelLayers.f_171236_);
        layers.put(DummyLook.STRAY, ModelLayers.f_171247_);
        layers.put(DummyLook.WITHER_SKELETON, ModelLayers.f_171216_);
        layers.put(DummyLook.PLAYER, ModelLayers.f_171162_);
        // Map.copyOf makes the result unmodifiable. Lookups stay null-tolerant through the
        // callers' fallbacks.
        return Map.copyOf(layers);
    }

    private static @NotNull Map<DummyLook, ResourceLocation> textures() {
        Map<DummyLook, ResourceLocation> textures = new EnumMap<>(DummyLook.class);
        textures.put(DummyLook.ZOMBIE, vanilla("zombie/zombie"));
        textures.put(DummyLook.HUSK, vanilla("zombie/husk"));
        textures.put(DummyLook.DROWNED, vanilla("zombie/drowned"));
        textures.put(DummyLook.SKELETON, vanilla("skeleton/skeleton"));
        textures.put(DummyLook.STRAY, vanilla("skeleton/stray"));
        textures.put(DummyLook.WITHER_SKELETON, vanilla("skeleton/wither_skeleton"));
        // Uses the same default skin as the fallback in m_5478_.
        textures.put(DummyLook.PLAYER, DefaultPlayerSkin.m_118626_());
        return Map.copyOf(textures);
    }

    private static @NotNull ResourceLocation vanilla(@NotNull String path) {
        // For example, "zombie/husk" becomes minecraft:textures/entity/zombie/husk.png.
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/" + path + ".png");
    }
}
