// Stand-in for Brigadier's Suggestions: the completions offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /**
     * Holds plain strings, unlike Brigadier's Suggestion objects.
     */
    public List<String> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
