// Stand-in for PointBlank's FeatureProvider: an item that lists its features for tooltips.
package com.vicmatskiv.pointblank.feature;

import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.List;

public interface FeatureProvider {
    Collection<Feature> getFeatures();

    List<Component> getDescriptionTooltipLines();
}
