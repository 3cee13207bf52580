// Stand-in for com.vicmatskiv.pointblank.util.Trajectory: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.util;

public class Trajectory<T> {
}
