// Stand-in for Minecraft's DataGenerator: the providers of a data run, run in order into one output folder.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DataGenerator {
    private final PackOutput output;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.output = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return output;
    }

    /** Adds {@code provider} to the run when {@code run} is true; returns it either way. */
    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) {
            providers.add(provider);
        }
        return provider;
    }

    /** Runs every added provider, writing its files, and returns their names in order. */
    public List<String> run() throws IOException {
        List<String> names = new ArrayList<>();
        for (DataProvider provider : providers) {
            try {
                // Writes every file on each run; Minecraft's generator compares hashes and skips
                // unchanged files.
                provider.m_213708_(CachedOutput.NO_CACHE).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException("Data provider " + provider.m_6055_() + " failed", e);
            }
            names.add(provider.m_6055_());
        }
        return names;
    }
}
