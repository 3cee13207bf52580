// Stand-in for net.minecraftforge.common.data.LanguageProvider: scaffold, members added as the mod uses them.
package net.minecraftforge.common.data;

public class LanguageProvider {
}
