// Stand-in for net.minecraftforge.client.settings.KeyConflictContext: scaffold, members added as the mod uses them.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
