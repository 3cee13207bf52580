// Stand-in for org.bridatro.powderedup.api.explosion.GrenadeExplosionApi: scaffold, members added as the mod uses them.
package org.bridatro.powderedup.api.explosion;

public class GrenadeExplosionApi {
}
