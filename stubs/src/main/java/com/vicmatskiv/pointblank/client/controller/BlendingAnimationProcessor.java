// Stand-in for com.vicmatskiv.pointblank.client.controller.BlendingAnimationProcessor: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.controller;

public class BlendingAnimationProcessor {
}
