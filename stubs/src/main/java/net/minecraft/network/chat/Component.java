// Stand-in for Minecraft's Component: chat text (literal or translatable) with a style and siblings, plus JSON form.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new ComponentContents.Literal(text));
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new ComponentContents.Translatable(key, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, args));
    }

    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.f_237124_);
    }

    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /**
     * Siblings are copied deeply here, while Minecraft's copy puts the same sibling objects into a
     * new list.
     */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) {
            copy.m_7220_(sibling.m_6881_());
        }
        return copy;
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /**
     * The consumer gets the whole text of the contents at once, with argument components flattened
     * to strings, while Minecraft visits a translation piece by piece, each argument keeping its
     * own style.
     */
    @Override
    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().withParent(parent);
        Optional<T> result = consumer.m_7164_(style, m_214077_().text());
        for (Component sibling : m_7360_()) {
            if (result.isPresent()) {
                break;
            }
            result = sibling.m_7451_(consumer, style);
        }
        return result;
    }

    class Serializer {
        private Serializer() {
        }

        public static MutableComponent m_130691_(JsonElement json) {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                return m_237113_(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = m_130691_(element);
                    if (result == null) {
                        result = part;
                    } else {
                        result.m_7220_(part);
                    }
                }
                // An empty array gives an empty component here, where Minecraft throws a
                // JsonParseException.
                return result == null ? m_237119_() : result;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent result;
            if (o.has("text")) {
                result = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : m_130691_(arg);
                    }
                }
                result = m_237110_(o.get("translate").getAsString(), args);
            } else {
                // Only text and translate objects are read, while Minecraft also reads score,
                // selector, keybind and nbt ones.
                throw new com.google.gson.JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.f_131099_;
            if (o.has("color")) {
                TextColor color = TextColor.m_131268_(o.get("color").getAsString());
                if (color == null) {
                    throw new com.google.gson.JsonParseException("Invalid color name: " + o.get("color"));
                }
                style = style.m_131148_(color);
            }
            for (ChatFormatting format : new ChatFormatting[] {ChatFormatting.BOLD, ChatFormatting.ITALIC,
                    ChatFormatting.UNDERLINE, ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED}) {
                String name = format == ChatFormatting.UNDERLINE ? "underlined" : format.name().toLowerCase(Locale.ROOT);
                if (o.has(name) && o.get(name).getAsBoolean()) {
                    style = style.m_131157_(format);
                } else if (o.has(name) && format == ChatFormatting.ITALIC) {
                    style = style.m_131155_(false);
                }
            }
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                // An unknown action throws IllegalArgumentException here, where Minecraft drops
                // the click event.
                style = style.m_131142_(new ClickEvent(
                    ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT)),
                    click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Any hover event is read as show_text from contents, whatever its action says.
                style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(hover.get("contents"))));
            }
            result.m_6270_(style);
            if (o.has("extra")) {
                for (JsonElement extra : o.getAsJsonArray("extra")) {
                    result.m_7220_(m_130691_(extra));
                }
            }
            return result;
        }

        public static MutableComponent m_130701_(String json) {
            return m_130691_(JsonParser.parseString(json));
        }

        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        private static JsonElement toJson(Component component) {
            JsonObject o = new JsonObject();
            if (component.m_214077_() instanceof ComponentContents.Translatable t) {
                o.addProperty("translate", t.key());
                if (t.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.args()) {
                        if (arg instanceof Component c) {
                            with.add(toJson(c));
                        } else {
                            with.add(String.valueOf(arg));
                        }
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", component.m_214077_().text());
            }
            Style style = component.m_7383_();
            if (style.m_131135_() != null) {
                o.addProperty("color", style.m_131135_().toString());
            }
            putFlag(o, "bold", style.boldValue());
            putFlag(o, "italic", style.italicValue());
            putFlag(o, "underlined", style.underlinedValue());
            putFlag(o, "strikethrough", style.strikethroughValue());
            putFlag(o, "obfuscated", style.obfuscatedValue());
            if (style.clickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.clickEvent().action().name().toLowerCase(Locale.ROOT));
                click.addProperty("value", style.clickEvent().value());
                o.add("clickEvent", click);
            }
            if (style.hoverEvent() != null && style.hoverEvent().value() instanceof Component shown) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", style.hoverEvent().action().toString());
                hover.add("contents", toJson(shown));
                o.add("hoverEvent", hover);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(toJson(sibling));
                }
                o.add("extra", extra);
            }
            return o;
        }

        private static void putFlag(JsonObject o, String name, Boolean value) {
            if (value != null) {
                o.addProperty(name, value);
            }
        }
    }
}
