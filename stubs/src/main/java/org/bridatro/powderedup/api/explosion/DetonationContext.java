// Stand-in for org.bridatro.powderedup.api.explosion.DetonationContext: scaffold, members added as the mod uses them.
package org.bridatro.powderedup.api.explosion;

public class DetonationContext {
}
