/*
 * Defines ordered rarity tiers, each holding an RGB display colour, and resolves tier names given
 * as text. parse looks in the static ALIAS map first and then falls back to the enum constant
 * names; names lists both sets. ALIAS is declared after the constants and is filled by
 * buildAliases during class initialisation, so every constant it refers to already exists when it
 * is built.
 */
package org.bridatro.pointblankevents.register;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Weapon rarity tiers, each with a display colour. Tier names are translated through
 * {@code rarity.pointblankevents.<id>} lang keys, and {@link #parse} also accepts a set of aliases.
 */
@SuppressWarnings("unused")
public enum GunRarity {
    RUSTED_JUNK(0x8A6A4F),
    BATTERED(0x7E7A73),
    WORN(0x9C8B72),
    COMMON(0xC3BCB4),
    SERVICE(0x8F9BA3),
    UNCOMMON(0x5FA96E),
    SUPERIOR(0x8FD6A0),
    MATCH(0xA9B3BC),
    RARE(0x81A7D6),
    ELITE(0xA8C9F0),
    BESPOKE(0xC6B27E),
    LEGENDARY(0xA974C7),
    FABLED(0xC9A0FF),
    UNIQUE(0xC4763A),
    SIGNATURE(0xDDD5C6),
    EXOTIC(0xCEAE33),
    CURSED(0x7F5AF0),
    PEERLESS(0xE8D98A),
    ASCENDANT(0xD46BFF),
    MYTHIC(0xFF7A29),
    PRIMAL(0xE8434C),
    PEARLESCENT(0x35E0DC),
    SERAPH(0xFF6FD0);

    private final int color;

    GunRarity(int color) {
        this.color = color;
    }

    /** RGB display colour for this tier. */
    public int color() {
        return color;
    }

    @NotNull
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translated tier name tinted with this tier's colour. */
    @NotNull
    public MutableComponent displayName() {
        // The lang key is built from id(), so renaming a constant changes the key it needs.
        return Component.m_237115_("rarity.pointblankevents." + id())
                .m_130938_(s -> s.m_131148_(TextColor.m_131266_(color)));
    }

    /** Case-insensitive lookup; returns null when the name doesn't match any tier. Accepts aliases too. */
    @Nullable
    public static GunRarity parse(@Nullable String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return null;

        // Aliases are checked before constant names, so an alias equal to a tier id would take
        // precedence. Example: " Epic " trims and lowercases to "epic" and returns LEGENDARY.
        GunRarity alias = ALIAS.get(key);
        if (alias != null) return alias;

        try {
            // Uppercasing maps an id such as "rusted_junk" back to RUSTED_JUNK. valueOf throws for
            // any other text, and that exception becomes null.
            return GunRarity.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** All canonical tier ids followed by the aliases. */
    @NotNull
    public static List<String> names() {
        // The returned list is unmodifiable. Aliases follow the iteration order of the Map.copyOf
        // result, which is not tied to insertion order.
        List<String> out = new ArrayList<>(values().length + ALIAS.size());
        for (GunRarity r : values()) out.add(r.id());
        out.addAll(ALIAS.keySet());
        return List.copyOf(out);
    }

    @NotNull
    private static Map<String, GunRarity> buildAliases() {
        // Several aliases may point at one tier, e.g. junk, rusted and scrap all give RUSTED_JUNK.
        // Keys must be lowercase and trimmed, because parse looks up the trimmed, lowercased
        // input.
        Map<String, GunRarity> m = new LinkedHashMap<>();
        m.put("basic", COMMON);
        m.put("white", COMMON);
        m.put("standard", COMMON);
        m.put("green", UNCOMMON);
        m.put("blue", RARE);
        m.put("epic", LEGENDARY);
        m.put("purple", LEGENDARY);
        m.put("gold", EXOTIC);
        m.put("yellow", EXOTIC);

        m.put("ancient", PRIMAL);
        m.put("pearl", PEARLESCENT);
        m.put("junk", RUSTED_JUNK);
        m.put("rusted", RUSTED_JUNK);
        m.put("scrap", RUSTED_JUNK);
        m.put("beaten", BATTERED);
        m.put("issue", SERVICE);
        m.put("match_grade", MATCH);
        m.put("custom", BESPOKE);
        m.put("one_off", BESPOKE);
        m.put("masterwork", SIGNATURE);
        m.put("meitou", SIGNATURE);
        m.put("corrupted", CURSED);
        return Map.copyOf(m);
    }

    /** Alias to canonical tier. */
    private static final Map<String, GunRarity> ALIAS = buildAliases();
}
