// Stand-in for FML's ModList: which mod ids are loaded (the base set, plus optional mods named by -Dfml.extraMods=a,b).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.TreeSet;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new TreeSet<>(Set.of("minecraft", "forge", "pointblank", "geckolib",
            "pointblankevents"));

    private ModList() {
        for (String id : System.getProperty("fml.extraMods", "").split(",")) {
            if (!id.isBlank()) {
                loaded.add(id.trim());
            }
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
