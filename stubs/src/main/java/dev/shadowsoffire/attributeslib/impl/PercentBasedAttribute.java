// Stand-in for dev.shadowsoffire.attributeslib.impl.PercentBasedAttribute: scaffold, members added as the mod uses them.
package dev.shadowsoffire.attributeslib.impl;

public class PercentBasedAttribute {
}
