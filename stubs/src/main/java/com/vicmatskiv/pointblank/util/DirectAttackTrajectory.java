// Stand-in for com.vicmatskiv.pointblank.util.DirectAttackTrajectory: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.util;

public class DirectAttackTrajectory {
}
