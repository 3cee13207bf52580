// Stand-in for PointBlank's AttachmentCategory: the slot an attachment occupies on a gun.
package com.vicmatskiv.pointblank.attachment;

import java.util.Locale;

public enum AttachmentCategory {
    SCOPE,
    MUZZLE,
    UNDERBARREL,
    STOCK,
    SKIN;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
