// Stand-in for com.vicmatskiv.pointblank.feature.FeatureProvider: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.feature;

public class FeatureProvider {
}
