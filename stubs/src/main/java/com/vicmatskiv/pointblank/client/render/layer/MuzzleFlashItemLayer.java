// Stand-in for com.vicmatskiv.pointblank.client.render.layer.MuzzleFlashItemLayer: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.render.layer;

public class MuzzleFlashItemLayer {
}
