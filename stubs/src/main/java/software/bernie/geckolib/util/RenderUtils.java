// Stand-in for software.bernie.geckolib.util.RenderUtils: scaffold, members added as the mod uses them.
package software.bernie.geckolib.util;

public class RenderUtils {
}
