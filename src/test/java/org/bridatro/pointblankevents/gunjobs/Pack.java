package org.bridatro.pointblankevents.gunjobs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import standin.start.ServerStart;

/** A datapack written to a temp folder from (path under data/test/pointblankevents, json) pairs, and a server on it. */
final class Pack {
    private Pack() {
    }

    /**
     * The arguments alternate path and json, so an odd count throws ArrayIndexOutOfBoundsException
     * on the last path.
     */
    static ServerStart boot(String... files) {
        try {
            Path pack = Files.createTempDirectory("pack");
            for (int i = 0; i < files.length; i += 2) {
                // Each path becomes data/test/pointblankevents/<path>.json, which the tests read
                // as test:<path>.
                Path file = pack.resolve("data/test/pointblankevents/" + files[i] + ".json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
            return new ServerStart(Dist.DEDICATED_SERVER, pack);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs each line and returns what the player was told by all of them. */
    static List<String> run(ServerStart start, String... lines) {
        // The output keeps line order, with each line's messages together.
        return java.util.Arrays.stream(lines).flatMap(line -> start.run(line).stream()).toList();
    }

    static ItemStack slot(ServerStart start, int menuSlot) {
        return start.player.f_36095_.m_38853_(menuSlot).m_7993_();
    }
}
