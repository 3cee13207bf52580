package org.bridatro.pointblankevents.compat;

import dev.shadowsoffire.attributeslib.impl.PercentBasedAttribute;

import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * All {@code dev.shadowsoffire.attributeslib} references are isolated to this class
 * so JVMs without Apothic classpath won't crash.
 * Callers holding a reference are already in Apothic-available territory.
 */
public class ApothicCompat {

    /**
     * Invoking this resolves PercentBasedAttribute, so call it only after confirming Apothic is
     * loaded. Otherwise class loading fails here.
     */
    public static Attribute createApothicPercentAttribute(String descriptionId, double defaultVal, double min, double max) {
        return new PercentBasedAttribute(descriptionId, defaultVal, min, max);
    }
}
