// Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: scaffold, members added as the mod uses them.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}
