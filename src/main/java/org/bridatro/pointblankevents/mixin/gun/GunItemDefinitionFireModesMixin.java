package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that merges a gun's {@link PBEventFireModes definition-authored fire modes} into the
 * list returned by {@link GunItem#getFireModes(ItemStack)}.
 *
 * <p>Only stacks stamped by {@link PBEventFireModes} are touched.
 *
 * <h3>Merge</h3>
 * <ul>
 *   <li><strong>Resolve</strong> - look up the gun's declared fire modes and any
 *       {@link PBEventFireModes#displaced displaced} built-in names via {@link PBEventFireModes}.
 *       If neither is present, the returned list is left untouched.</li>
 *   <li><strong>Filter</strong> pooled modes (via {@link PBEventFireModes#isPooled}) and any
 *       returned mode whose name was displaced, keeping the rest.</li>
 *   <li><strong>Append</strong> the declared definition modes.</li>
 * </ul>
 */
@Mixin(GunItem.class)
public abstract class GunItemDefinitionFireModesMixin {

    @SuppressWarnings("all")
    @Inject(method = "getFireModes", at = @At("RETURN"), cancellable = true, remap = false)
    private static void pointblankevents$applyDefinitionModes(
            final ItemStack itemStack,
            @NotNull final CallbackInfoReturnable<List<FireModeInstance>> cir) {

        // Null stacks and stacks without the stamp return here, so guns with no definition modes
        // keep Point Blank's list as it was.
        if (itemStack == null || !PBEventFireModes.stamped(itemStack)) {
            return;
        }

        final List<FireModeInstance> declared = PBEventFireModes.declared(itemStack);
        final Set<String> displaced = PBEventFireModes.displaced(itemStack);
        if (declared.isEmpty() && displaced.isEmpty()) {
            // Nothing authored or displaced for this item: leave the returned list untouched.
            return;
        }

        final List<FireModeInstance> base = cir.getReturnValue();
        // Sized for the worst case, where every base mode survives the filter and all declared
        // modes are added.
        final List<FireModeInstance> resolved = new ArrayList<>((base == null ? 0 : base.size())
                + declared.size());

        // 1) Keep whatever the original path produced, minus our own pooled outputs and
        //    any built-in mode this gun has replaced with a definition-declared counterpart.
        if (base != null) {
            for (final FireModeInstance mode : base) {
                if (PBEventFireModes.isPooled(mode)) {
                    continue;
                }
                // The name is lowercased with Locale.ROOT so matching ignores case and does not
                // depend on the default locale. This assumes the displaced names are stored in
                // lowercase.
                if (displaced.contains(mode.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                resolved.add(mode);
            }
        }

        // 2) Append the definition-authored modes after the remaining ones.
        resolved.addAll(declared);

        // If everything vanished, keep the original list rather than leaving the weapon with zero modes.
        if (resolved.isEmpty() && base != null) {
            // Returning without setting a value keeps the original non-empty list. If base was
            // null, the code goes on and the caller receives an empty list instead of null.
            return;
        }

        // The original list is never changed; a new list replaces the return value.
        cir.setReturnValue(resolved);
    }

}
