// Stand-in for com.mojang.brigadier.suggestion.SuggestionsBuilder: scaffold, members added as the mod uses them.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
