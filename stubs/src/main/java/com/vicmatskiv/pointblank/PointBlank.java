// Stand-in for the PointBlank mod entry point: registers its items, entities and network channel with the host.
package com.vicmatskiv.pointblank;

import com.vicmatskiv.pointblank.network.Network;
import com.vicmatskiv.pointblank.registry.EntityRegistry;
import com.vicmatskiv.pointblank.registry.ItemRegistry;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("pointblank")
public class PointBlank {
    public PointBlank() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ItemRegistry.ITEMS.register(bus);
        EntityRegistry.register(bus);
        Network.init();
    }
}
