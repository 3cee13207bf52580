package org.bridatro.pointblankevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.network.CombatTraitCatalogS2CPacket;
import org.bridatro.pointblankevents.network.GameplayConfigS2CPacket;
import org.bridatro.pointblankevents.service.OrdnanceHolder;
import standin.start.ServerStart;

class ServerStartTest {
    @Test
    void serverStartLoadsModAppliesMixinsAnswersCommandsAndSyncsConfig() throws Throwable {
        InGame.run(ServerStartTest.class, "boot");
    }

    static void boot() throws Exception {
        Path pack = Files.createTempDirectory("pack");
        Path traits = Files.createDirectories(pack.resolve("data/test/pointblankevents/combat_traits"));
        Files.writeString(traits.resolve("steady.json"), "{\"display\": {\"name\": \"Steady Hands\"}, \"rules\": ["
                + "{\"id\": \"r\", \"trigger\": \"kill\", \"effects\": {\"restoreAmmo\": 1}}]}");
        // "rules" holds a number instead of a list; only this file is dropped while steady.json
        // still loads.
        Files.writeString(traits.resolve("broken.json"), "{\"rules\": 5}");
        // Text where a number belongs skips that one file, not the whole reload.
        for (String catalog : List.of("abilities", "fusions", "ribbons")) {
            Files.writeString(Files.createDirectories(traits.resolveSibling(catalog)).resolve("broken.json"),
                    "{\"slot\": \"one\", \"priority\": \"high\", \"inputs\": [\"test:a\", \"test:b\"], \"result\": \"test:c\"}");
        }
        ServerStart start = new ServerStart(Dist.DEDICATED_SERVER, pack);
        // The mod, the start and this body share one loader; otherwise the mixin check below would
        // inspect a different copy.
        assertTrue(Pointblankevents.class.getClassLoader() == ServerStart.class.getClassLoader());
        assertTrue(OrdnanceHolder.class.isAssignableFrom(SlowProjectile.class), "mixin interface on its target");
        List<String> told = start.run("/vevents trait catalog");
        assertTrue(told.stream().anyMatch(line -> line.contains("Steady Hands")), told.toString());
        // The broken files must not reach the catalog under their file name.
        assertTrue(told.stream().noneMatch(line -> line.contains("test:broken")), "a bad trait file is skipped");
        assertTrue(start.player.f_8906_.sentPackets().stream().anyMatch(CombatTraitCatalogS2CPacket.class::isInstance),
                "the trait catalog is synced to the joining player");
        // A plain tick answers with no lines when nothing fails.
        assertEquals(List.of(), start.run("tick 5"));

        // A changed common config reaches the joined player as the mod's gameplay-config packet.
        Field field = PBEventsConfig.class.getDeclaredField("INSTANT_CRAFTING");
        field.setAccessible(true);
        // Cleared first so only packets sent after the change count.
        start.player.f_8906_.sentPackets().clear();
        ((ForgeConfigSpec.BooleanValue) field.get(null)).set(!PBEventsConfig.instantCrafting());
        // The packet is looked for only after a tick has passed.
        start.run("tick 1");
        assertTrue(start.player.f_8906_.sentPackets().stream().anyMatch(packet -> packet instanceof GameplayConfigS2CPacket
                config && config.snapshot().instantCrafting() == PBEventsConfig.instantCrafting()), "config synced");
        start.stop();
    }
}
