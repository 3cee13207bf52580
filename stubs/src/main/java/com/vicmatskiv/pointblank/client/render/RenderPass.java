// Stand-in for com.vicmatskiv.pointblank.client.render.RenderPass: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.render;

public class RenderPass {
}
