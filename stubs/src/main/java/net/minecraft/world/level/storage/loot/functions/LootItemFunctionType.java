// Stand-in for Minecraft's LootItemFunctionType: a registered kind of loot function and its JSON serializer.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctionType {
    private final LootItemConditionalFunction.Serializer<?> serializer;

    public LootItemFunctionType(LootItemConditionalFunction.Serializer<?> serializer) {
        this.serializer = serializer;
    }

    public LootItemConditionalFunction.Serializer<?> m_79331_() {
        return serializer;
    }
}
