package org.bridatro.pointblankevents.client.overlay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.client.render.HierarchicalRenderContext;
import com.vicmatskiv.pointblank.client.render.RenderPass;
import com.vicmatskiv.pointblank.client.render.RenderPassRenderer;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.util.GunOverlay;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Draws the combat, heat and enchant-glint overlays over a gun and its attachments.
 * It records each bone's pose during the gun's own model pass and re-draws the bones with the overlay render types. */
public class GunOverlayLayer extends GeoRenderLayer<GunItem> implements RenderPassRenderer<GunItem> {
	/** Per-frame scratch, cleared each frame: each bone's pose as the gun's model pass left it */
	private final Map<GeoBone, BonePose> bonePoses = new LinkedHashMap<>();
	/** The gun's pose at the start of this frame's model pass, used to anchor attachment re-draws */
	private @Nullable Matrix4f gunRootPose;
	/** The gun model drawn this frame */
	private @Nullable BakedGeoModel gunModel;

	public GunOverlayLayer(@NotNull final GeoRenderer<GunItem> renderer) {
		super(renderer);
	}

	@Override
	public void preRender(final PoseStack poseStack, final GunItem animatable, final BakedGeoModel bakedModel, final RenderType renderType, final MultiBufferSource bufferSource, final VertexConsumer buffer, final float partialTick, final int packedLight, final int packedOverlay) {
		// Copied because the PoseStack entry keeps changing after this call; attachment draws
		// later anchor to this snapshot.
		this.gunRootPose = new Matrix4f(poseStack.m_85850_().m_252922_());
		this.gunModel = bakedModel;
	}

	/** Records the bone's pose and normal matrices as the gun's pass draws it. */
	@Override
	public void renderForBone(final PoseStack poseStack, final GunItem animatable, final GeoBone bone, final RenderType renderType, final MultiBufferSource bufferSource, final VertexConsumer buffer, final float partialTick, final int packedLight, final int packedOverlay) {
		this.bonePoses.put(bone, new BonePose(new Matrix4f(poseStack.m_85850_().m_252922_()), new Matrix3f(poseStack.m_85850_().m_252943_())));
	}

	@Override
	public void render(final PoseStack poseStack, final GunItem animatable, final BakedGeoModel bakedModel, final RenderType renderType, final MultiBufferSource bufferSource, final VertexConsumer buffer, final float partialTick, final int packedLight, final int packedOverlay) {
		final ItemStack stack = readStack();
		final GunOverlay overlay = CombatTraitVisuals.overlay(stack);
		// Heat is drawn as its own pass after the combat overlay
		final GunHeatOverlay.Heated heat = GunHeatOverlay.of(stack);
		// Enchant glint is drawn as a further pass with the vanilla glint type
		final RenderType glintType = stack != null && !stack.m_41619_() && stack.m_41790_() ? RenderType.m_110496_() : null;
		// Every early return still clears the frame state, so bone poses never leak into the next
		// frame.
		if (overlay == null && heat == null && glintType == null) {
			endFrame();
			return; // Nothing to draw
		}
		// The texture is only looked up for the combat and heat passes; a glint-only frame draws
		// with the vanilla glint type and needs none.
		final ResourceLocation texture = overlay == null && heat == null ? null : getRenderer().getTextureLocation(animatable);
		final RenderType overlayType = overlay != null && texture != null ? GunOverlayRenderTypes.get(texture, overlay) : null;
		final RenderType heatType = heat != null && texture != null ? GunOverlayRenderTypes.get(texture, heat.overlay()) : null;
		if (overlayType == null && heatType == null && glintType == null) {
			endFrame();
			return; // No render type available for the overlays
		}
		// Model bounds are cached once measured; until then UNMEASURED is used
		final RenderType measured = overlayType != null ? overlayType : heatType;
		Vector4f bounds = measured != null ? GunOverlayModelBounds.get(bakedModel) : null;
		if (measured != null) {
			// Bounds and muzzle are set once here and shared by every pass below.
			GunOverlayRenderTypes.setModelBounds(bounds != null ? bounds : GunOverlayModelBounds.UNMEASURED);
			GunOverlayRenderTypes.setMuzzle(GunOverlayMuzzle.of(bakedModel));
		}
		// TAKEN adds a second outline pass
		final RenderType outlineType = overlayType != null && overlay != null && overlay.effect() == GunOverlayEffect.TAKEN && texture != null ? GunOverlayRenderTypes.outline(texture, overlay) : null;
		// No bone was drawn through renderForBone this frame, so there are no poses to replay.
		if (this.bonePoses.isEmpty()) {
			renderWholeModel(poseStack, animatable, bakedModel, bufferSource, overlayType, outlineType, heatType, heat == null ? 0F : heat.level(), glintType, partialTick, bounds);
			endFrame();
			return; // No bone draws this frame: whole-model fallback
		}
		// Measure on the first drawn overlay type when no bounds are cached yet, so a heat-only frame measures too
		final GunOverlayModelBounds.Probe probe = (measured != null && bounds == null) ? GunOverlayModelBounds.probe(bufferSource.m_6299_(measured)) : null;
		if (overlayType != null) {
			// The heat level is shared render state, so the combat pass resets it to the default
			// before drawing.
			GunOverlayRenderTypes.setHeat(GunOverlayRenderTypes.DEFAULT_HEAT_LEVEL);
			drawBones(poseStack, bufferSource, overlayType, probe);
			if (probe != null) {
				probe.commit(bakedModel);
			}
		}
		if (outlineType != null) {
			// The outline pass picks up bounds the combat pass has just measured, instead of
			// UNMEASURED.
			refreshBoundsAfterProbe(bakedModel, probe);
			drawBones(poseStack, bufferSource, outlineType, null);
		}
		if (heatType != null && heat != null) {
			// The heat pass measures only when there was no combat pass. Otherwise the combat pass
			// has already measured, and the refresh below applies its bounds.
			final GunOverlayModelBounds.Probe heatProbe = overlayType == null ? probe : null;
			refreshBoundsAfterProbe(bakedModel, heatProbe == null ? probe : null);
			GunOverlayRenderTypes.setHeat(heat.level());
			drawBones(poseStack, bufferSource, heatType, heatProbe);
			if (heatProbe != null) {
				heatProbe.commit(bakedModel);
			}
		}
		if (glintType != null) {
			drawBones(poseStack, bufferSource, glintType, null);
		}
		endFrame();
	}

	/** Clears the per-frame state. */
	private void endFrame() {
		this.bonePoses.clear();
		this.gunRootPose = null;
		this.gunModel = null;
	}

	/** Re-draws every recorded bone with the given RenderType. Bones sharing a pose form a run; the buffer is flushed whenever the pose changes */
	private void drawBones(@NotNull final PoseStack poseStack, @NotNull final MultiBufferSource bufferSource, @NotNull final RenderType type, @Nullable final GunOverlayModelBounds.Probe probe) {
		VertexConsumer target = acquire(bufferSource, type, probe);
		Matrix4f staged = null;
		boolean drew = false; // Anything buffered under `type` needs a flush
		for (final Map.Entry<GeoBone, BonePose> entry : this.bonePoses.entrySet()) {
			final BonePose bonePose = entry.getValue();
			// Matrix4f equality compares values, so bones with the same pose share one run and one
			// instance matrix.
			if (staged == null || !staged.equals(bonePose.pose())) { // New run
				// The instance matrix is about to change, so the buffered run is drawn first while
				// its own matrix is still set.
				if (drew) { // Flush the previous run
					flush(bufferSource, type);
					drew = false;
					// After a flush the type's buffer is fetched again instead of reusing the old
					// consumer.
					target = acquire(bufferSource, type, probe);
				}
				final Matrix4f inverse = new Matrix4f(bonePose.pose());
				final float determinant = inverse.determinant();
				// A singular or non-finite pose cannot be inverted. `staged` is left as it was, so
				// the next bone is checked again.
				if (!Float.isFinite(determinant) || determinant == 0F) {
					continue; // Degenerate bone matrix, skip the bone
				}
				inverse.invert();
				// Maps the bone's posed vertices back through the inverse of its pose; the probe
				// uses the same matrix to record model-space positions.
				GunOverlayRenderTypes.setInstanceMatrix(inverse);
				if (probe != null) {
					probe.setToModel(inverse);
				}
				staged = new Matrix4f(bonePose.pose());
			}
			// The recorded pose replaces the live one inside a push/pop, so the caller's stack is
			// left untouched.
			poseStack.m_85836_();
			poseStack.m_85850_().m_252922_().set(bonePose.pose());
			poseStack.m_85850_().m_252943_().set(bonePose.normal());
			// 0xF000F0 is full-bright packed light, block and sky light both at 15, so the overlay
			// ignores world lighting.
			getRenderer().renderCubesOfBone(poseStack, entry.getKey(), target, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
			poseStack.m_85849_();
			drew = true;
		}
		if (drew) {
			flush(bufferSource, type);
		}
	}

	/** The VertexConsumer the bones are drawn through: the type's buffer, or the probe forwarding to it */
	@NotNull
	private VertexConsumer acquire(@NotNull final MultiBufferSource bufferSource, @NotNull final RenderType type, @Nullable final GunOverlayModelBounds.Probe probe) {
		final VertexConsumer buffer = bufferSource.m_6299_(type);
		if (probe == null) {
			return buffer;
		}
		probe.setDelegate(buffer);
		return probe;
	}

	/** Applies bounds a probe has just committed, so the later passes of this frame already use them */
	private void refreshBoundsAfterProbe(@NotNull final BakedGeoModel bakedModel, @Nullable final GunOverlayModelBounds.Probe probe) {
		if (probe == null) {
			return;
		}
		final Vector4f measured = GunOverlayModelBounds.get(bakedModel);
		if (measured != null) {
			GunOverlayRenderTypes.setModelBounds(measured);
		}
	}

	/** Inverse of the root pose, chained with the root bone's transform when the model has exactly one top-level bone.
	 * Null when the matrix is degenerate. */
	@Nullable
	private static Matrix4f inverseAnchor(@NotNull final Matrix4f rootPose, @NotNull final BakedGeoModel model) {
		final Matrix4f toCamera = new Matrix4f(rootPose);
		final List<GeoBone> roots = model.topLevelBones();
		// The root bone's transform is only folded in when there is exactly one top-level bone;
		// with several, the root pose alone is inverted.
		if (roots.size() == 1) {
			final PoseStack rootBonePose = new PoseStack();
			RenderUtils.prepMatrixForBone(rootBonePose, roots.get(0));
			toCamera.mul(rootBonePose.m_85850_().m_252922_());
		}
		final float determinant = toCamera.determinant();
		if (!Float.isFinite(determinant) || determinant == 0F) {
			return null;
		}
		// Inverts in place and returns the same matrix.
		return toCamera.invert();
	}

	/** Whole-model re-draw, once per non-null type; used when no bone poses were recorded this frame */
	private void renderWholeModel(@NotNull final PoseStack poseStack, @NotNull final GunItem animatable, @NotNull final BakedGeoModel bakedModel, @NotNull final MultiBufferSource bufferSource, @Nullable final RenderType overlayType, @Nullable final RenderType outlineType, @Nullable final RenderType heatType, final float heatLevel, @Nullable final RenderType glintType, final float partialTick, @Nullable final Vector4f bounds) {
		final Matrix4f inverseRootPose = inverseAnchor(poseStack.m_85850_().m_252922_(), bakedModel);
		// With a degenerate root pose no pass is drawn at all.
		if (inverseRootPose == null) {
			return;
		}
		GunOverlayRenderTypes.setInstanceMatrix(inverseRootPose);
		GunOverlayModelBounds.Probe probe = null;
		final RenderType measured = overlayType != null ? overlayType : heatType; // Any drawn overlay type feeds the measurement
		if (measured != null && bounds == null) {
			probe = GunOverlayModelBounds.probe(bufferSource.m_6299_(measured));
			probe.setToModel(inverseRootPose);
		}
		if (overlayType != null) {
			GunOverlayRenderTypes.setHeat(GunOverlayRenderTypes.DEFAULT_HEAT_LEVEL);
			reRenderPass(poseStack, animatable, bakedModel, bufferSource, overlayType, probe, partialTick);
			if (probe != null) {
				probe.commit(bakedModel);
			}
		}
		if (outlineType != null) {
			refreshBoundsAfterProbe(bakedModel, probe);
			reRenderPass(poseStack, animatable, bakedModel, bufferSource, outlineType, null, partialTick);
		}
		if (heatType != null) {
			final GunOverlayModelBounds.Probe heatProbe = overlayType == null ? probe : null; // Heat-only frames measure on the heat pass
			refreshBoundsAfterProbe(bakedModel, heatProbe == null ? probe : null);
			GunOverlayRenderTypes.setHeat(heatLevel);
			reRenderPass(poseStack, animatable, bakedModel, bufferSource, heatType, heatProbe, partialTick);
			if (heatProbe != null) {
				heatProbe.commit(bakedModel);
			}
		}
		if (glintType != null) {
			// Enchant glint, drawn with the vanilla glint type
			reRenderPass(poseStack, animatable, bakedModel, bufferSource, glintType, null, partialTick);
		}
	}

	/** One GeckoLib re-render with the given type; when a probe is measuring, that type's buffer is routed through it */
	private void reRenderPass(@NotNull final PoseStack poseStack, @NotNull final GunItem animatable, @NotNull final BakedGeoModel bakedModel, @NotNull final MultiBufferSource bufferSource, @NotNull final RenderType type, @Nullable final GunOverlayModelBounds.Probe probe, final float partialTick) {
		final VertexConsumer target = probe != null ? probe : bufferSource.m_6299_(type);
		// Nested buffer requests for the same type are routed through the probe too, so every
		// vertex of that pass is measured. Other types go to the real source.
		final MultiBufferSource source = probe == null ? bufferSource : renderType -> renderType == type ? probe : bufferSource.m_6299_(renderType);
		getRenderer().reRender(bakedModel, poseStack, source, animatable, type, target, partialTick, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
		// Flushed right away, so the next pass starts after this one's shared state has been
		// drawn.
		flush(bufferSource, type);
	}

	/** Draws and clears one RenderType; when the source is not a batched BufferSource, the client's main buffer source is flushed instead */
	private void flush(@NotNull final MultiBufferSource bufferSource, @NotNull final RenderType overlayType) {
		if (bufferSource instanceof MultiBufferSource.BufferSource batched) {
			batched.m_109912_(overlayType);
		} else {
			// Non-batched sources cannot be ended per type, so the client's main buffers are drawn
			// for this type instead.
			Minecraft.m_91087_().m_91269_().m_110104_().m_109912_(overlayType);
		}
	}

	/** The stack being rendered: the root render context's stack if it has a non-empty one, else the item renderer's current stack */
	private @Nullable ItemStack readStack() {
		final HierarchicalRenderContext context = HierarchicalRenderContext.getRoot();
		// The root context is preferred, so attachments render against the gun's stack rather than
		// their own.
		if (context != null && context.getItemStack() != null && !context.getItemStack().m_41619_()) {
			return context.getItemStack();
		}
		return getRenderer() instanceof GeoItemRenderer<?> itemRenderer ? itemRenderer.getCurrentItemStack() : null;
	}

	// Only runs the pass when the stack has an overlay, heat glow or enchant glint to draw
	@Override
	public void renderPass(@NotNull final Runnable runnable) {
		final ItemStack stack = readStack();
		// The same three checks as render; when none applies, the pass is skipped entirely.
		if (stack != null && !stack.m_41619_() && (CombatTraitVisuals.overlay(stack) != null || GunHeatOverlay.of(stack) != null || stack.m_41790_())) {
			RenderPassRenderer.super.renderPass(runnable);
		}
	}

	public boolean isEffectLayer() {
		return true;
	}

	public RenderPass getRenderPass() {
		return RenderPass.ATTACHMENTS;
	}

	public boolean isSupportedItemDisplayContext(final ItemDisplayContext context) {
		return true;
	}

	public @Nullable RenderType getRenderType() {
		// Combat overlay first, then heat, then the enchant glint, else null
		final ItemStack stack = readStack();
		final GunOverlay overlay = CombatTraitVisuals.overlay(stack);
		// The texture comes from the current attachment; without one, only the glint type can be
		// returned.
		final ResourceLocation texture = attachmentTexture();
		final RenderType overlayType = overlay != null && texture != null ? GunOverlayRenderTypes.get(texture, overlay) : null;
		if (overlayType != null) {
			return overlayType;
		}
		final GunHeatOverlay.Heated heat = GunHeatOverlay.of(stack);
		final RenderType heatType = heat != null && texture != null ? GunOverlayRenderTypes.get(texture, heat.overlay()) : null;
		if (heatType != null) {
			return heatType;
		}
		return stack != null && !stack.m_41619_() && stack.m_41790_() ? RenderType.m_110496_() : null;
	}

	/** Draws the overlays over an attachment model, anchored to the gun's root pose and using the gun's bounds and muzzle */
	@Override
	public void render(final BakedGeoModel attachmentModel, final PoseStack poseStack, final MultiBufferSource bufferSource, final GunItem animatable, final RenderType renderType, final VertexConsumer buffer, final float partialTick, final int packedLight, final int overlay, final float red, final float green, final float blue, final float alpha) {
		final Matrix4f rootPose = this.gunRootPose;
		final BakedGeoModel gunModel = this.gunModel;
		// Both are set in preRender of the gun's own pass and cleared at endFrame; an attachment
		// drawn outside that window is skipped.
		if (rootPose == null || gunModel == null) {
			return;
		}
		final Matrix4f anchor = inverseAnchor(rootPose, gunModel);
		if (anchor == null) {
			return;
		}
		final ItemStack stack = readStack();
		final GunOverlay config = CombatTraitVisuals.overlay(stack);
		final ResourceLocation texture = attachmentTexture();
		final RenderType overlayType = config != null && texture != null ? GunOverlayRenderTypes.get(texture, config) : null;
		final GunHeatOverlay.Heated heat = GunHeatOverlay.of(stack);
		final RenderType heatType = heat != null && texture != null ? GunOverlayRenderTypes.get(texture, heat.overlay()) : null;
		final RenderType glintType = stack != null && !stack.m_41619_() && stack.m_41790_() ? RenderType.m_110496_() : null;
		if (overlayType == null && heatType == null && glintType == null) {
			return;
		}
		// Attachments reuse the gun's sphere and muzzle and never measure, so they line up with
		// the gun's overlay. Before the gun is measured, UNMEASURED is used.
		final Vector4f bounds = GunOverlayModelBounds.get(gunModel);
		GunOverlayRenderTypes.setInstanceMatrix(anchor);
		GunOverlayRenderTypes.setModelBounds(bounds != null ? bounds : GunOverlayModelBounds.UNMEASURED);
		GunOverlayRenderTypes.setMuzzle(GunOverlayMuzzle.of(gunModel));
		if (overlayType != null) {
			GunOverlayRenderTypes.setHeat(GunOverlayRenderTypes.DEFAULT_HEAT_LEVEL);
			drawAttachment(attachmentModel, poseStack, bufferSource, animatable, overlayType, partialTick);
			// config is non-null here because overlayType is only built from a non-null config.
			if (config.effect() == GunOverlayEffect.TAKEN) {
				final RenderType outlineType = GunOverlayRenderTypes.outline(texture, config);
				if (outlineType != null) {
					drawAttachment(attachmentModel, poseStack, bufferSource, animatable, outlineType, partialTick);
				}
			}
		}
		if (heatType != null && heat != null) {
			GunOverlayRenderTypes.setHeat(heat.level());
			drawAttachment(attachmentModel, poseStack, bufferSource, animatable, heatType, partialTick);
		}
		if (glintType != null) {
			drawAttachment(attachmentModel, poseStack, bufferSource, animatable, glintType, partialTick);
		}
	}

	/** One attachment re-render with the given type, flushed right away */
	private void drawAttachment(@NotNull final BakedGeoModel attachmentModel, @NotNull final PoseStack poseStack, @NotNull final MultiBufferSource bufferSource, @NotNull final GunItem animatable, @NotNull final RenderType type, final float partialTick) {
		getRenderer().reRender(attachmentModel, poseStack, bufferSource, animatable, type, bufferSource.m_6299_(type), partialTick, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
		flush(bufferSource, type);
	}

	/** The current attachment's texture, or null when the current render context holds no attachment */
	@Nullable
	private static ResourceLocation attachmentTexture() {
		final HierarchicalRenderContext context = HierarchicalRenderContext.current();
		if (context == null || context.getItemStack() == null) {
			return null;
		}
		// E.g. an attachment named "x" maps to pointblank:textures/item/x.png.
		return context.getItemStack().m_41720_() instanceof Attachment attachment ? ResourceLocation.fromNamespaceAndPath("pointblank", "textures/item/" + attachment.getName() + ".png") : null;
	}

	/** A bone's pose and normal matrices for the current frame, copied since the PoseStack is mutable and reused across bones. */
	private record BonePose(@NotNull Matrix4f pose, @NotNull Matrix3f normal) {}
}
