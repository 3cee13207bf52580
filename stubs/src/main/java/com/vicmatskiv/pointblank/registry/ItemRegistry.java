// Stand-in for PointBlank's ItemRegistry: builds every item from the bundled JSON definitions and registers it as pointblank:<name>.
package com.vicmatskiv.pointblank.registry;

import com.google.common.base.Suppliers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.AttachmentItem;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.item.MiscItem;
import com.vicmatskiv.pointblank.item.ThrowableItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ItemRegistry {
    public static final ItemRegistry ITEMS = new ItemRegistry("/pointblank/items.json");

    private final DeferredRegister<Item> register = DeferredRegister.create(ForgeRegistries.ITEMS, "pointblank");
    private final Map<String, Supplier<? extends Item>> itemsByName = new LinkedHashMap<>();

    private ItemRegistry(String resource) {
        try (InputStream in = ItemRegistry.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing PointBlank item definitions " + resource);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject obj = element.getAsJsonObject();
                    String name = obj.get("name").getAsString();
                    Supplier<? extends Item> item = Suppliers.memoize(() -> build(obj));
                    itemsByName.put(name, item);
                    register.register(name, item);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Item build(JsonObject obj) {
        String type = obj.has("type") ? obj.get("type").getAsString() : "gun";
        return switch (type) {
            case "gun" -> new GunItem.Builder().withJsonObject(obj).build("pointblank");
            case "ammo" -> new AmmoItem.Builder().withJsonObject(obj).build();
            case "attachment" -> new AttachmentItem.Builder().withJsonObject(obj).build();
            case "throwable" -> new ThrowableItem.Builder().withJsonObject(obj).build();
            default -> new MiscItem(new Item.Properties(), obj.has("craftingDuration") ? obj.get("craftingDuration").getAsLong() : 500L);
        };
    }

    public Map<String, Supplier<? extends Item>> getItemsByName() {
        return Collections.unmodifiableMap(itemsByName);
    }

    public void register(IEventBus bus) {
        register.register(bus);
    }
}
