// Stand-in for PointBlank's ItemBuilder: reads an item definition from its JSON object.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemBuilder<T extends ItemBuilder<T>> {
    protected String name;
    protected JsonObject json = new JsonObject();

    public String getName() {
        return name;
    }

    public ItemBuilder<?> withJsonObject(JsonObject obj) {
        this.json = obj;
        this.name = obj.get("name").getAsString();
        return this;
    }

    static double num(JsonObject obj, String key, double fallback) {
        JsonElement e = obj.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : fallback;
    }

    static String str(JsonObject obj, String key, String fallback) {
        JsonElement e = obj.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    static List<String> strings(JsonObject obj, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = obj.get(key);
        if (e instanceof JsonArray array) {
            for (JsonElement item : array) {
                if (item.isJsonPrimitive()) {
                    out.add(item.getAsString());
                }
            }
        }
        return out;
    }
}
