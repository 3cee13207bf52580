// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the text after a start offset.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining()) && !result.contains(text)) {
            result.add(text);
        }
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        List<String> sorted = new ArrayList<>(result);
        sorted.sort(String::compareToIgnoreCase);
        return CompletableFuture.completedFuture(new Suggestions(start, sorted));
    }
}
