// Stand-in for top.theillusivec4.curios.api.CuriosApi: scaffold, members added as the mod uses them.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
