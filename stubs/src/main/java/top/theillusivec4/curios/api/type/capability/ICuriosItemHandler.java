// Stand-in for top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: scaffold, members added as the mod uses them.
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
