package org.bridatro.pointblankevents.client.overlay;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Caches the muzzle's position in the model's local space, read from the pivot of the model's `muzzleflash`
 * marker bone and converted from model units to blocks.
 *
 * Resolved once per model and cached by identity. A model without a marker resolves to {@link #UNKNOWN}.
 */
public final class GunOverlayMuzzle {
  /** Packed uniform value for a model without a `muzzleflash` bone; `w == 0` marks it as unknown. */
  public static final Vector4f UNKNOWN = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);

  /** The marker bone carrying the muzzle's position in the model. */
  private static final String MUZZLE_BONE = "muzzleflash";

  /** Model units per block, and so the factor a bone's pivot converts by. */
  private static final float UNITS_PER_BLOCK = 16.0f;

  /**
   * Keyed by reference rather than equals, so a re-baked model instance resolves again. Entries
   * are never removed.
   */
  private static final Map<BakedGeoModel, Vector4f> CACHE = new IdentityHashMap<>();

  private GunOverlayMuzzle() {}

  /** Packed muzzle position for the model: block coordinates in `xyz` and a unit `w` when the model has a marker. */
  public static @NotNull Vector4f of(@NotNull BakedGeoModel model) {
    return CACHE.computeIfAbsent(model, GunOverlayMuzzle::resolve);
  }

  private static @NotNull Vector4f resolve(@NotNull BakedGeoModel model) {
    Optional<GeoBone> marker = model.getBone(MUZZLE_BONE);
    // The shared UNKNOWN is what gets cached here, so its w == 0 is how the shader tells that a
    // model has no muzzle.
    if (marker.isEmpty()) return UNKNOWN;
    GeoBone bone = marker.get();
    // A pivot of (0, 8, -24) in model units becomes (0, 0.5, -1.5, 1) in blocks.
    return new Vector4f(
        (float) bone.getPivotX() / UNITS_PER_BLOCK,
        (float) bone.getPivotY() / UNITS_PER_BLOCK,
        (float) bone.getPivotZ() / UNITS_PER_BLOCK,
        1.0f);
  }
}
