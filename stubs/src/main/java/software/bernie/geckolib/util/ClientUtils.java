// Stand-in for GeckoLib's ClientUtils: the client player.
package software.bernie.geckolib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientUtils {
    private ClientUtils() {}

    public static Player getClientPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }
}
