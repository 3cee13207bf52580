// Stand-in for software.bernie.geckolib.cache.object.GeoBone: scaffold, members added as the mod uses them.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
