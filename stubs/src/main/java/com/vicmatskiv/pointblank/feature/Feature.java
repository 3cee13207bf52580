// Stand-in for PointBlank's Feature: one described aspect of an item.
package com.vicmatskiv.pointblank.feature;

import net.minecraft.network.chat.Component;

public interface Feature {
    Component getDescription();
}
