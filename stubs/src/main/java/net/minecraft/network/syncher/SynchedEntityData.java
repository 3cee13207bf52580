// Stand-in for Minecraft's SynchedEntityData: an entity's synced data slots (kept in memory; both sides share the JVM).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /**
     * Ids are not capped here, while Minecraft throws once an id passes 254.
     */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (NEXT_ID.containsKey(c)) {
                id = Math.max(id, NEXT_ID.get(c));
            }
        }
        id = Math.max(id, NEXT_ID.getOrDefault(owner, 0));
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
        }
        values.put(accessor.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data accessor " + accessor.id());
        }
        return (T) values.get(accessor.id());
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_135370_(accessor);
        // Stores the value without marking it dirty or notifying the entity, unlike Minecraft.
        values.put(accessor.id(), value);
    }
}
