/*
 * Holds one shared string constant for tagging bonus projectiles; the enum has no instances.
 */
package org.bridatro.pointblankevents.util;

public enum GunProjectileTags {
   ;

   public static final String BONUS_PROJECTILE = "pbevents_bonus_projectile";
}
