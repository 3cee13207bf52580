// Stand-in for com.vicmatskiv.pointblank.util.HitScan: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.util;

public class HitScan {
}
