// Stand-in for software.bernie.geckolib.util.ClientUtils: scaffold, members added as the mod uses them.
package software.bernie.geckolib.util;

public class ClientUtils {
}
