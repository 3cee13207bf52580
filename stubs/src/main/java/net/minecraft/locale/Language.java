// Stand-in for Minecraft's Language: en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final String[] NAMESPACES = {"minecraft", "pointblank", "pointblankevents"};
    private static volatile Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    private static Language load() {
        Language language = new Language();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : NAMESPACES) {
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            language.entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                // an unreadable language file leaves its keys untranslated
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }
}
