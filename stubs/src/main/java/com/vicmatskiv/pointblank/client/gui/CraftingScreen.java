// Stand-in for com.vicmatskiv.pointblank.client.gui.CraftingScreen: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.gui;

public class CraftingScreen {
}
