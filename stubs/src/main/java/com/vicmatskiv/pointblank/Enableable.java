// Stand-in for com.vicmatskiv.pointblank.Enableable: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank;

public class Enableable {
}
