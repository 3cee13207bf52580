// Stand-in for Forge's data run (runData with --all): loads the mod, gathers its data providers and writes their files.
package standin.start;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.data.DataGenerator;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class DataStart {
    private DataStart() {
    }

    /**
     * Loads the mod as Forge's data run does (on the client dist, constructed and registered, no setup), fires
     * GatherDataEvent for server and client data and runs every added provider into {@code output}.
     */
    public static List<String> run(Path output) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        DataGenerator generator = new DataGenerator(output);
        FMLJavaModLoadingContext.get().getModEventBus().post(new GatherDataEvent(generator, true, true));
        return generator.run();
    }

    /** {@code DataStart <output folder>}. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: DataStart <output folder>");
            System.exit(2);
        }
        Path output = Path.of(args[0]).toAbsolutePath();
        for (String provider : run(output)) {
            System.out.println("Ran " + provider);
        }
        System.out.println("Wrote the generated data to " + output);
    }
}
