// Stand-in for com.vicmatskiv.pointblank.client.render.HierarchicalRenderContext: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.render;

public class HierarchicalRenderContext {
}
