package org.bridatro.pointblankevents.service;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventOrdnance;

/**
 * Implemented by ordnance-aware projectiles to expose the {@link PBEventOrdnance.Profile} their gun
 * declared.
 */
public interface OrdnanceSource {

    /** The ordnance payload this entity was fired with, or {@code null} when it has none. */
    @Nullable
    PBEventOrdnance.Profile pointblankevents$declaredOrdnance();
}
