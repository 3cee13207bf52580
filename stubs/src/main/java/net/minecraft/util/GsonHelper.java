// Stand-in for Minecraft's GsonHelper: typed JSON member access with readable errors.
package net.minecraft.util;

import java.io.Reader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

/**
 * Error messages quote the element, where Minecraft names its JSON type.
 */
public final class GsonHelper {
    private GsonHelper() {
    }

    public static String m_13906_(JsonObject json, String member) {
        JsonElement e = json.get(member);
        if (e == null) {
            throw new JsonSyntaxException("Missing " + member + ", expected to find a string");
        }
        // Numbers and booleans are rejected here, while Minecraft reads any JSON primitive as a
        // string.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new JsonSyntaxException("Expected " + member + " to be a string, was " + e);
        }
        return e.getAsString();
    }

    public static JsonArray m_13933_(JsonObject json, String member) {
        JsonElement e = json.get(member);
        if (e == null || !e.isJsonArray()) {
            throw new JsonSyntaxException(e == null ? "Missing " + member + ", expected to find a JsonArray"
                : "Expected " + member + " to be a JsonArray, was " + e);
        }
        return e.getAsJsonArray();
    }

    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
        }
        return element.getAsJsonObject();
    }

    public static int m_13824_(JsonObject json, String member, int fallback) {
        JsonElement e = json.get(member);
        if (e == null) {
            return fallback;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + member + " to be an int, was " + e);
        }
        return e.getAsInt();
    }

    public static <T> T m_13776_(Gson gson, Reader reader, Class<T> type) {
        T value = gson.fromJson(reader, type);
        if (value == null) {
            throw new JsonParseException("JSON data was null or empty");
        }
        return value;
    }
}
