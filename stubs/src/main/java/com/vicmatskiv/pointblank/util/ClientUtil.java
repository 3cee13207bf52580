// Stand-in for com.vicmatskiv.pointblank.util.ClientUtil: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.util;

public class ClientUtil {
}
