// Stand-in for com.vicmatskiv.pointblank.client.gui.GunItemOverlay: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.gui;

public class GunItemOverlay {
}
