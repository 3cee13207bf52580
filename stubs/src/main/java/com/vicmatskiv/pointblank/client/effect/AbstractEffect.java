// Stand-in for com.vicmatskiv.pointblank.client.effect.AbstractEffect: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.effect;

public class AbstractEffect {
}
