// Stand-in for Forge's LazyOptional: a value computed on first use, possibly absent.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;
    /**
     * Once resolved, the value stays; Forge's LazyOptional can also be invalidated, after which it
     * gives empty.
     */
    private boolean resolved;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public synchronized Optional<T> resolve() {
        if (!resolved && supplier != null) {
            value = supplier.get();
            resolved = true;
        }
        return Optional.ofNullable(value);
    }
}
