// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel: scaffold, members added as the mod uses them.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
