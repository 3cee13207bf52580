// Stand-in for Minecraft's ComponentContents: the own text of a component (empty, literal or translatable).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public interface ComponentContents {
    ComponentContents f_237124_ = new Literal("");

    String text();

    record Literal(String text) implements ComponentContents {
    }

    record Translatable(String key, Object[] args) implements ComponentContents {
        private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

        @Override
        public String text() {
            String format = Language.getInstance().getOrDefault(key);
            StringBuilder out = new StringBuilder();
            Matcher m = ARG.matcher(format);
            int next = 0;
            int last = 0;
            while (m.find()) {
                out.append(format, last, m.start());
                last = m.end();
                if (m.group(2).equals("%")) {
                    out.append('%');
                    continue;
                }
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes an empty string here, where Minecraft shows the whole
                // translated format unformatted.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            }
            return out.append(format.substring(last)).toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Translatable t && t.key.equals(key) && Arrays.equals(t.args, args);
        }

        @Override
        public int hashCode() {
            return key.hashCode() * 31 + Arrays.hashCode(args);
        }
    }
}
