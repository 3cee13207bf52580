// Stand-in for com.vicmatskiv.pointblank.client.effect.EffectBuilder: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.effect;

public class EffectBuilder<T, U> {
}
