// Stand-in for com.vicmatskiv.pointblank.client.controller.GunStateAnimationController: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.controller;

public class GunStateAnimationController {
}
