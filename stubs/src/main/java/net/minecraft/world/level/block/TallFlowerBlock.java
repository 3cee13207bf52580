// Stand-in for Minecraft's TallFlowerBlock: a block without collision that a shot can break.
package net.minecraft.world.level.block;

public class TallFlowerBlock extends Block {
    public TallFlowerBlock() {
        super(false);
    }
}
