// Stand-in for PointBlank's ClientEventHandler: its key mappings and item tooltip components.
package com.vicmatskiv.pointblank.client;

import com.google.common.base.Suppliers;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.datafixers.util.Either;
import com.vicmatskiv.pointblank.feature.Feature;
import com.vicmatskiv.pointblank.feature.FeatureProvider;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.settings.KeyConflictContext;

import java.util.function.Supplier;

public class ClientEventHandler {
    public static final Supplier<KeyMapping> RELOAD_KEY = Suppliers.memoize(() -> new KeyMapping("key.pointblank.reload",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 82, "key.categories.pointblank"));

    public void onGatherTooltipComponents(RenderTooltipEvent.GatherComponents event) {
        if (event.getItemStack().m_41720_() instanceof FeatureProvider provider) {
            for (Feature feature : provider.getFeatures()) {
                event.getTooltipElements().add(Either.left(feature.getDescription()));
            }
        }
    }
}
