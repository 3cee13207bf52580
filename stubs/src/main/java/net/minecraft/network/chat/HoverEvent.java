// Stand-in for Minecraft's HoverEvent: what hovering a chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> action() {
        return action;
    }

    public Object value() {
        return value;
    }

    public static final class Action<T> {
        /**
         * Only show_text is defined, while Minecraft also has show_item and show_entity.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
