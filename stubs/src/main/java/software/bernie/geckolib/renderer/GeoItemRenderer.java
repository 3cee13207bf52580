// Stand-in for software.bernie.geckolib.renderer.GeoItemRenderer: scaffold, members added as the mod uses them.
package software.bernie.geckolib.renderer;

public class GeoItemRenderer<T> {
}
