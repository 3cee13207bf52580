// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(false));
    public static final Block f_50069_ = register("stone", new Block(true));
    public static final Block f_50075_ = register("iron_block", new Block(true));
    public static final Block f_50077_ = register("tnt", new Block(true));
    public static final Block f_50374_ = register("slime_block", new Block(true));
    public static final Block f_271197_ = register("decorated_pot", new Block(true));
    public static final Block f_50033_ = register("cobweb", new Block(false));
    public static final Block f_50267_ = register("tripwire", new Block(false));
    public static final Block f_50616_ = register("scaffolding", new Block(false));
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock());
    public static final Block f_152500_ = register("sculk_sensor", new SculkSensorBlock());
    private static final Block TARGET = register("target", new TargetBlock());

    private static Block register(String id, Block block) {
        // Registers into ForgeRegistries.BLOCKS as the class loads, whereas Minecraft's Blocks
        // registers into the vanilla block registry.
        ForgeRegistries.BLOCKS.register(new ResourceLocation(id), block);
        return block;
    }
}
