// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) value;
    }

    /** setValue: the same block with one property changed. */
    public <T extends Comparable<T>> BlockState m_61124_(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        // Adds a property the block never declared, where the game's setValue throws
        // IllegalArgumentException.
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** getCollisionShape: a full cube for blocks that collide, nothing for the rest. */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        // The game takes the shape from the block, such as a slab's half-height box, so partial
        // blocks differ here.
        return block.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return m_204343_().anyMatch(tag::equals);
    }

    public Stream<TagKey<Block>> m_204343_() {
        return ForgeRegistries.BLOCKS.tags().getReverseTag(block).map(r -> r.getTagKeys()).orElse(Stream.empty());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(block), values);
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(block) + "}" + (values.isEmpty() ? "" : values);
    }
}
