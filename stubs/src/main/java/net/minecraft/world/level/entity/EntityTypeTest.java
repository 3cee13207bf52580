// Stand-in for Minecraft's EntityTypeTest: picks out the entities of one class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    /** tryCast: the entity as T, or null when it is something else. */
    T m_141992_(B entity);
}
