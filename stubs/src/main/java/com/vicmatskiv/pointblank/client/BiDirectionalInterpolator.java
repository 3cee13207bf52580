// Stand-in for com.vicmatskiv.pointblank.client.BiDirectionalInterpolator: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client;

public class BiDirectionalInterpolator {
}
