// Stand-in for com.vicmatskiv.pointblank.client.render.RenderPassRenderer: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.client.render;

public interface RenderPassRenderer<T> {
}
