// Stand-in for dev.shadowsoffire.attributeslib.api.client.GatherSkippedAttributeTooltipsEvent: scaffold, members added as the mod uses them.
package dev.shadowsoffire.attributeslib.api.client;

public class GatherSkippedAttributeTooltipsEvent {
}
