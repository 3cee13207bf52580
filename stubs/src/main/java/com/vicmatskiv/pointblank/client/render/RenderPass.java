// Stand-in for PointBlank's RenderPass: the passes a gun model is drawn in.
package com.vicmatskiv.pointblank.client.render;

public enum RenderPass {
    MAIN_ITEM,
    ATTACHMENTS
}
