// Stand-in for Minecraft's LootItemConditionalFunction: a loot function that runs only when its conditions pass.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction {
    protected final LootItemCondition[] predicates;

    protected LootItemConditionalFunction(LootItemCondition[] conditions) {
        this.predicates = conditions;
    }

    public abstract LootItemFunctionType m_7162_();

    protected abstract ItemStack m_7372_(ItemStack stack, LootContext context);

    /** apply: runs the function when every condition passes, else hands the stack back unchanged. */
    public final ItemStack apply(ItemStack stack, LootContext context) {
        for (LootItemCondition condition : predicates) {
            if (!condition.test(context)) {
                return stack;
            }
        }
        return m_7372_(stack, context);
    }

    public abstract static class Serializer<T extends LootItemConditionalFunction> {
        public void m_6170_(JsonObject json, T function, JsonSerializationContext context) {
            if (function.predicates.length > 0) {
                json.add("conditions", context.serialize(function.predicates));
            }
        }

        public abstract T m_6821_(JsonObject json, JsonDeserializationContext context, LootItemCondition[] conditions);

        /** deserialize: reads the shared "conditions" array, then the function's own fields. */
        public final T m_7561_(JsonObject json, JsonDeserializationContext context) {
            LootItemCondition[] conditions = json.has("conditions")
                    ? context.deserialize(json.get("conditions"), LootItemCondition[].class)
                    : new LootItemCondition[0];
            return m_6821_(json, context, conditions);
        }
    }
}
