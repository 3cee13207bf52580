// Stand-in for Minecraft's FallingBlock: a block gravity acts on; shots schedule its tick on the level.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock() {
        super(true);
    }
}
