// Stand-in for Minecraft's TorchBlock: a block without collision that a shot can break.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock() {
        super(false);
    }
}
