// Stand-in for software.bernie.geckolib.renderer.layer.GeoRenderLayer: scaffold, members added as the mod uses them.
package software.bernie.geckolib.renderer.layer;

public class GeoRenderLayer<T> {
}
