/*
 * Boots a client-dist game, types /vevents vfx commands into it and reads VfxDebug's slow factor
 * and hide flags after each step. Each assertion depends on the state left by the commands before
 * it, so the steps cannot be reordered.
 */
package org.bridatro.pointblankevents.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraftforge.api.distmarker.Dist;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.client.VfxDebug;
import standin.start.ServerStart;

/** /vevents vfx on a client-dist boot: its packets reach the client side of the same JVM and set the debug state. */
class VEventsVfxCommandTest {
    @Test
    void vfxPacketsDriveTheClientDebugState() throws Throwable {
        // The string passed to InGame.run names the static method below, so renaming body means
        // changing this string too.
        InGame.run(VEventsVfxCommandTest.class, "body");
    }

    static void body() throws Exception {
        ServerStart start = new ServerStart(Dist.CLIENT, null);
        start.run("vevents vfx slow 4");
        assertEquals(4.0F, VfxDebug.slowFactor());
        // This reading only holds because the previous command set the factor to 4 and the refused
        // 60 leaves it there.
        start.run("vevents vfx slow 60");
        assertEquals(4.0F, VfxDebug.slowFactor(), "above the command's bound of 50: refused");
        start.run("vevents vfx hide ribbons");
        start.run("vevents vfx hide projectile");
        assertTrue(VfxDebug.ribbonsHidden() && VfxDebug.projectileHidden());
        start.run("vevents vfx show all");
        assertFalse(VfxDebug.ribbonsHidden() || VfxDebug.projectileHidden());
        // Ribbons are hidden again just before reset, so the check below proves that reset clears
        // the hide flags as well as returning the factor to 1.0.
        start.run("vevents vfx hide ribbons");
        start.run("vevents vfx reset");
        assertEquals(1.0F, VfxDebug.slowFactor());
        assertFalse(VfxDebug.ribbonsHidden());
        // The game was booted inside this method, so it is stopped here rather than kept for other
        // tests.
        start.stop();
    }
}
