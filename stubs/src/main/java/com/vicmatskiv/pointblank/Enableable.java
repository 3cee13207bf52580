// Stand-in for PointBlank's Enableable: an item that can be switched off by config.
package com.vicmatskiv.pointblank;

public interface Enableable {
    boolean isEnabled();
}
