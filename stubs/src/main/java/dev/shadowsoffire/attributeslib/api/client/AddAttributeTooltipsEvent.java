// Stand-in for dev.shadowsoffire.attributeslib.api.client.AddAttributeTooltipsEvent: scaffold, members added as the mod uses them.
package dev.shadowsoffire.attributeslib.api.client;

public class AddAttributeTooltipsEvent {
}
