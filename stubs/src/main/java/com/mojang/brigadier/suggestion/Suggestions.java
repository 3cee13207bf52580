// Stand-in for com.mojang.brigadier.suggestion.Suggestions: scaffold, members added as the mod uses them.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
