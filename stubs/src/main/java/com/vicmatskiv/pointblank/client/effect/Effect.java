// Stand-in for com.vicmatskiv.pointblank.client.effect.Effect: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.effect;

public class Effect {
}
