// Stand-in for software.bernie.geckolib.renderer.GeoRenderer: scaffold, members added as the mod uses them.
package software.bernie.geckolib.renderer;

public class GeoRenderer<T> {
}
