// Stand-in for com.vicmatskiv.pointblank.client.render.GunItemRenderer: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.render;

public class GunItemRenderer {
}
