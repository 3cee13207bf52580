package org.bridatro.pointblankevents.api;

/**
 * Body regions a hit can be classified into.
 */
public enum HitRegion {
    HEAD,
    TORSO,
    LEGS,
    /**
     * Returned for a missing hit position or unusable bounding-box geometry.
     */
    UNKNOWN
}
