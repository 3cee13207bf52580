// Stand-in for Minecraft's Language: en_us translations from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static final String FILE = "lang/en_us.json";
    private static volatile Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    Language language = new Language();
                    language.loadClassPath();
                    instance = language;
                }
            }
        }
        return instance;
    }

    private void loadClassPath() {
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets/"))) {
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    jar.stream().filter(e -> e.getName().matches("assets/[^/]+/" + FILE)).forEach(e -> {
                        try (InputStream in = jar.getInputStream(e)) {
                            read(new InputStreamReader(in, StandardCharsets.UTF_8));
                        } catch (IOException ignored) {
                            // an unreadable file leaves its keys untranslated
                        }
                    });
                } else if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path file : namespaces.map(ns -> ns.resolve(FILE)).filter(Files::isRegularFile).toList()) {
                            try (Reader reader = Files.newBufferedReader(file)) {
                                read(reader);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // without readable language files, keys stay untranslated
        }
    }

    private void read(Reader reader) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            // Keeps values as written; the game's loader rewrites numeric format specifiers such
            // as %d to %s.
            entries.put(e.getKey(), e.getValue().getAsString());
        }
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
