/*
 * Gives read-only access to a gun item's view recoil, gun recoil, sustained recoil, shake and
 * inaccuracy settings, with one generated getter per field. Each getter returns the field's
 * current value straight from the item instance, and none of them writes. Because remapping is off
 * for the whole mixin, every string names the target field exactly as declared.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import com.vicmatskiv.pointblank.item.GunItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link GunItem}'s recoil and inaccuracy fields.
 */
@Mixin(value = GunItem.class, remap = false)
public interface GunItemRecoilAccessor {

    /**
     * Field names are not remapped, so each string must match the declared field exactly or the
     * accessor fails to apply.
     */
    @Accessor("viewRecoilAmplitude")
    double pointblankevents$viewRecoilAmplitude();

    @Accessor("viewRecoilMaxPitch")
    int pointblankevents$viewRecoilMaxPitch();

    /**
     * Durations come back as long, while amplitudes, rates and multipliers come back as double.
     */
    @Accessor("viewRecoilDuration")
    long pointblankevents$viewRecoilDuration();

    @Accessor("gunRecoilInitialAmplitude")
    double pointblankevents$gunRecoilInitialAmplitude();

    @Accessor("gunRecoilRateOfAmplitudeDecay")
    double pointblankevents$gunRecoilRateOfAmplitudeDecay();

    @Accessor("gunRecoilInitialAngularFrequency")
    double pointblankevents$gunRecoilInitialAngularFrequency();

    @Accessor("gunRecoilRateOfFrequencyIncrease")
    double pointblankevents$gunRecoilRateOfFrequencyIncrease();

    @Accessor("gunRecoilPitchMultiplier")
    double pointblankevents$gunRecoilPitchMultiplier();

    @Accessor("gunRecoilDuration")
    long pointblankevents$gunRecoilDuration();

    @Accessor("shotsPerRecoil")
    int pointblankevents$shotsPerRecoil();

    @Accessor("recoilRandomizationDuration")
    long pointblankevents$recoilRandomizationDuration();

    /**
     * Opens the sustained-recoil group, whose increments and caps below come in pitch, Y and Z
     * sets.
     */
    @Accessor("sustainedRecoilEnabled")
    boolean pointblankevents$sustainedRecoilEnabled();

    @Accessor("sustainedRecoilPitchIncrement")
    double pointblankevents$sustainedRecoilPitchIncrement();

    @Accessor("sustainedRecoilPosYIncrement")
    double pointblankevents$sustainedRecoilPosYIncrement();

    @Accessor("sustainedRecoilPosZIncrement")
    double pointblankevents$sustainedRecoilPosZIncrement();

    @Accessor("sustainedRecoilYawMultiplier")
    double pointblankevents$sustainedRecoilYawMultiplier();

    @Accessor("sustainedRecoilPitchCap")
    double pointblankevents$sustainedRecoilPitchCap();

    @Accessor("sustainedRecoilPosYCap")
    double pointblankevents$sustainedRecoilPosYCap();

    @Accessor("sustainedRecoilPosZCap")
    double pointblankevents$sustainedRecoilPosZCap();

    @Accessor("sustainedRecoilOnAim")
    boolean pointblankevents$sustainedRecoilOnAim();

    @Accessor("sustainedRecoilDecayTime")
    long pointblankevents$sustainedRecoilDecayTime();

    /**
     * Shake settings form their own group, apart from the view and gun recoil values above.
     */
    @Accessor("shakeRecoilAmplitude")
    double pointblankevents$shakeRecoilAmplitude();

    @Accessor("shakeRecoilSpeed")
    double pointblankevents$shakeRecoilSpeed();

    @Accessor("shakeDecay")
    double pointblankevents$shakeDecay();

    @Accessor("shakeRecoilDuration")
    long pointblankevents$shakeRecoilDuration();

    /**
     * Three inaccuracy values cover the default, aiming and sprinting states, each read on its
     * own.
     */
    @Accessor("inaccuracy")
    double pointblankevents$inaccuracy();

    @Accessor("inaccuracyAiming")
    double pointblankevents$inaccuracyAiming();

    @Accessor("inaccuracySprinting")
    double pointblankevents$inaccuracySprinting();
}
