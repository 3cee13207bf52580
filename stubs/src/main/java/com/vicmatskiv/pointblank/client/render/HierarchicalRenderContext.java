// Stand-in for PointBlank's HierarchicalRenderContext: the nested item stacks currently being rendered.
package com.vicmatskiv.pointblank.client.render;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayDeque;
import java.util.Deque;

public class HierarchicalRenderContext implements AutoCloseable {
    private static final Deque<HierarchicalRenderContext> STACK = new ArrayDeque<>();
    private final ItemStack itemStack;

    private HierarchicalRenderContext(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static HierarchicalRenderContext push(ItemStack itemStack) {
        HierarchicalRenderContext context = new HierarchicalRenderContext(itemStack);
        STACK.push(context);
        return context;
    }

    @Override
    public void close() {
        STACK.remove(this);
    }

    public static HierarchicalRenderContext getRoot() {
        return STACK.peekLast();
    }

    public static HierarchicalRenderContext current() {
        return STACK.peekFirst();
    }

    public static ItemStack getRootItemStack() {
        HierarchicalRenderContext root = getRoot();
        return root == null ? null : root.itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
