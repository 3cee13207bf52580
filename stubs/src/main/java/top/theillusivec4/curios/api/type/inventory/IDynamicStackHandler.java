// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler: scaffold, members added as the mod uses them.
package top.theillusivec4.curios.api.type.inventory;

public class IDynamicStackHandler {
}
