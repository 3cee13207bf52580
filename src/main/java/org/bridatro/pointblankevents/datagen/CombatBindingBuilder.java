/*
 * Collects item ids, item tag ids and trait ids for one combat binding and turns them into a JSON
 * object with a "targets" object and a "traits" array. Each kind of id goes into its own
 * insertion-ordered set, so a repeated id is written once and the order follows the calls. build()
 * only reads the sets, so it can be called more than once and gives the same result each time.
 */
package org.bridatro.pointblankevents.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.NotNull;

/** Fluent builder for one PBEvents combat binding data file. */
public final class CombatBindingBuilder {
    /**
     * LinkedHashSet ignores a second add of the same id and keeps first-insertion order, which is
     * the order the written arrays follow.
     */
    private final Set<ResourceLocation> items = new LinkedHashSet<>();
    private final Set<ResourceLocation> tags = new LinkedHashSet<>();
    private final Set<ResourceLocation> traits = new LinkedHashSet<>();

    private CombatBindingBuilder() {
    }

    @NotNull
    public static CombatBindingBuilder create() {
        return new CombatBindingBuilder();
    }

    @NotNull
    public CombatBindingBuilder item(@NotNull ResourceLocation item) {
        items.add(Objects.requireNonNull(item, "item"));
        return this;
    }

    @NotNull
    public CombatBindingBuilder item(@NotNull ItemLike item) {
        // The ItemLike is resolved to its Item, and that Item's id is looked up in a built-in
        // registry; a null id means there is no registered name to write into the file.
        Item resolved = Objects.requireNonNull(item, "item").m_5456_();
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(resolved);
        if (id == null) {
            throw new IllegalArgumentException("Cannot generate a binding for an unregistered item");
        }
        return item(id);
    }

    @NotNull
    public CombatBindingBuilder tag(@NotNull TagKey<Item> tag) {
        tags.add(Objects.requireNonNull(tag, "tag").f_203868_());
        return this;
    }

    @NotNull
    public CombatBindingBuilder trait(@NotNull ResourceLocation trait) {
        traits.add(Objects.requireNonNull(trait, "trait"));
        return this;
    }

    @NotNull
    public JsonObject build() {
        // Targets may be items, tags or both, but never neither, and traits must not be empty, so
        // a binding that matches nothing or grants nothing fails here.
        if (items.isEmpty() && tags.isEmpty()) {
            throw new IllegalStateException("A combat binding needs at least one item or item tag");
        }
        if (traits.isEmpty()) {
            throw new IllegalStateException("A combat binding needs at least one trait");
        }
        // Empty groups are left out instead of being written as empty arrays; with only a tag
        // added, targets becomes {"tags":["ns:path"]}.
        JsonObject targets = new JsonObject();
        if (!items.isEmpty()) targets.add("items", ids(items));
        if (!tags.isEmpty()) targets.add("tags", ids(tags));

        JsonObject result = new JsonObject();
        result.add("targets", targets);
        result.add("traits", ids(traits));
        return result;
    }

    @NotNull
    private static JsonArray ids(@NotNull Set<ResourceLocation> values) {
        JsonArray result = new JsonArray();
        // Each ResourceLocation is written in its "namespace:path" string form.
        values.forEach(value -> result.add(value.toString()));
        return result;
    }
}
