// Stand-in for com.vicmatskiv.pointblank.feature.RecoilFeature: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.feature;

public class RecoilFeature {
}
