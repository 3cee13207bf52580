// Stand-in for PointBlank's FireMode: the kinds of trigger behaviour a fire mode can have.
package com.vicmatskiv.pointblank.item;

public enum FireMode {
    SINGLE,
    BURST,
    AUTOMATIC
}
