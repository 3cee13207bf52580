// Stand-in for Minecraft's ServerLevel: a Level that belongs to the server, with its players, entity lookup and particles.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public Entity m_8791_(UUID id) {
        List<Entity> found = m_143280_(EntityTypeTest.m_156916_(Entity.class), entity -> entity.m_20148_().equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Sends particles to the level's players: recorded here, as the stand-in draws nothing. */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        for (int i = 0; i < count; i++) {
            m_7106_(options, x, y, z, dx * speed, dy * speed, dz * speed);
        }
        return count;
    }
}
