// Stand-in for Forge's ForgeConfigSpec: a tree of typed, ranged config values that serve defaults until set; a change reloads the config.
package net.minecraftforge.common;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        values.values().forEach(value -> value.spec = this);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            comment = "";
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String name, V value) {
            String key = path.isEmpty() ? name : String.join(".", path) + "." + name;
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Config value " + key + " defined twice");
            }
            ((ConfigValue<?>) value).path = key;
            comment = "";
            values.put(key, value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(name, new EnumValue<>(defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unbalanced push/pop: " + path);
            }
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<T> valid;
        private String path;
        private volatile T value;
        private ForgeConfigSpec spec;

        ConfigValue(T defaultValue, Predicate<T> valid) {
            if (!valid.test(defaultValue)) {
                throw new IllegalArgumentException("Default " + defaultValue + " is out of range");
            }
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        @Override
        public T get() {
            T current = value;
            // Falls back to the default before any set, while Forge's get throws
            // IllegalStateException until the config file is loaded.
            return current == null ? defaultValue : current;
        }

        public void set(T newValue) {
            if (newValue != null && !valid.test(newValue)) {
                throw new IllegalArgumentException("Value " + newValue + " is not valid for " + path);
            }
            T old = get();
            value = newValue;
            // Forge's set only stores the value; its Reloading event comes from the config file
            // changing on disk, not from set.
            if (!Objects.equals(old, get())) {
                // As when the config file changes: the mod that registered this spec is told it reloaded.
                for (ModConfig config : ModLoadingContext.get().getConfigs()) {
                    if (config.getSpec() == spec) {
                        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
                    }
                }
            }
        }

        public String getPath() {
            return path;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, v -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, v -> v >= min && v <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, v -> v >= min && v <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue, v -> true);
        }
    }
}
