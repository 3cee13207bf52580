// Stand-in for Forge's EventBus: dispatches events to listeners by event class, in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
            Consumer<Event> action, long order) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Listener[]> byType = new ConcurrentHashMap<>();
    private long added;

    @Override
    public synchronized void register(Object target) {
        for (Listener listener : listeners) {
            if (listener.owner() == target) {
                return;
            }
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
                }
                method.setAccessible(true);
                Object instance = isClass ? null : target;
                add(target, params[0], annotation.priority(), annotation.receiveCanceled(), event -> invoke(method, instance, event));
                found++;
            }
            if (isClass) {
                break;
            }
        }
        if (found == 0) {
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods"
                    + (isClass ? " (static)" : " (instance)"));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Could not resolve the event type of listener " + consumer);
        }
        add(consumer, type, EventPriority.NORMAL, false, castConsumer(consumer));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(consumer, eventType, priority, receiveCanceled, castConsumer(consumer));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Consumer<Event> castConsumer(Consumer<T> consumer) {
        return event -> consumer.accept((T) event);
    }

    private synchronized void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
            Consumer<Event> action) {
        listeners.add(new Listener(owner, type, priority, receiveCanceled, action, added++));
        byType.clear();
    }

    @Override
    public synchronized void unregister(Object object) {
        if (listeners.removeIf(listener -> listener.owner() == object)) {
            byType.clear();
        }
    }

    @Override
    public boolean post(Event event) {
        Listener[] matching = byType.get(event.getClass());
        if (matching == null) {
            synchronized (this) {
                matching = byType.computeIfAbsent(event.getClass(), this::collect);
            }
        }
        // A listener's exception leaves post here without being logged, unlike Forge's bus, which
        // passes it to its exception handler before rethrowing it.
        for (Listener listener : matching) {
            if (!event.isCanceled() || listener.receiveCanceled()) {
                listener.action().accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private Listener[] collect(Class<?> eventClass) {
        List<Listener> result = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isAssignableFrom(eventClass)) {
                result.add(listener);
            }
        }
        result.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        return result.toArray(new Listener[0]);
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }
}
