// Stand-in for Forge's Event: base of all events, with cancellation for @Cancelable classes.
package net.minecraftforge.eventbus.api;

public class Event {
    private static final ClassValue<Boolean> CANCELABLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (c.isAnnotationPresent(Cancelable.class)) {
                    return true;
                }
            }
            return false;
        }
    };

    private boolean canceled;

    public boolean isCancelable() {
        return CANCELABLE.get(getClass());
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Event " + getClass().getName() + " is not cancelable");
        }
        canceled = cancel;
    }
}
