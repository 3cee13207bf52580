// Stand-in for FML's FMLEnvironment: the physical side this program runs as, set by the launcher.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
