/*
 * Boots a pack whose gun definition, based on glock17, carries its own heat block, gives that gun
 * and fires twice. 2 × 30 = 60 passes the max of 50, so HeatService must report the gun locked
 * out.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.service.HeatService;
import standin.start.ServerStart;

/** A gun definition's own heat block heats its gun when no other heat profile exists. */
class DefinitionHeatTest {
    @Test
    void aDefinitionOnlyHeatBlockLocksTheGunOut() throws Throwable {
        InGame.run(DefinitionHeatTest.class, "definitionHeat");
    }

    static void definitionHeat() {
        ServerStart start = Pack.boot("gun_definitions/hot", "{\"base\": \"pointblank:glock17\", \"heat\": {\"max\": 50,"
                + " \"per_shot\": 30, \"cooling_multiplier\": 1, \"cooling_delay\": 500, \"over_heat_time\": 2000}}");
        // The two shots come back to back, well inside the 500 cooling delay, so no heat is lost
        // before the check.
        Pack.run(start, "vevents gun give test:hot", "give pointblank:ammo9mm 20", "reload", "fire", "fire");
        assertTrue(HeatService.lockedOut(start.player.m_21205_(), start.level.m_46467_()), "stamped heat locks it out");
    }
}
