// Stand-in for Minecraft's FlowerBlock: a block without collision that a shot can break.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
    public FlowerBlock() {
        super(false);
    }
}
