// Stand-in for PowderedUp's DetonatableExplosive: an explosive entity that may be set off by a shot.
package org.bridatro.powderedup.api.explosion;

public interface DetonatableExplosive {
    boolean canBeShotDetonated();
}
