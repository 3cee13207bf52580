// Stand-in for com.mojang.logging.LogUtils: scaffold, members added as the mod uses them.
package com.mojang.logging;

public class LogUtils {
}
