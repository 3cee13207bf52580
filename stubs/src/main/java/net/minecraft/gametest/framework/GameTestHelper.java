// Stand-in for Minecraft's GameTestHelper: what a game test uses (level, positions, spawning, mock player, asserts, scheduling).
package net.minecraft.gametest.framework;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final GameTestInfo info;

    public GameTestHelper(GameTestInfo info) {
        this.info = info;
    }

    public ServerLevel m_177100_() {
        return info.getLevel();
    }

    public BlockPos m_177449_(BlockPos relative) {
        BlockPos o = info.getOrigin();
        // Adds the offset only; Minecraft also rotates the position about the test structure's
        // origin by the test's rotation.
        return new BlockPos(o.m_123341_() + relative.m_123341_(), o.m_123342_() + relative.m_123342_(), o.m_123343_() + relative.m_123343_());
    }

    public Vec3 m_177227_(Vec3 relative) {
        BlockPos o = info.getOrigin();
        return new Vec3(o.m_123341_() + relative.f_82479_, o.m_123342_() + relative.f_82480_, o.m_123343_() + relative.f_82481_);
    }

    public Player m_177368_() {
        // Minecraft's mock player is a creative-mode Player subclass; this one is a ServerPlayer.
        return new ServerPlayer(m_177100_().m_7654_(), m_177100_(), new GameProfile(UUID.randomUUID(), "test-mock-player"));
    }

    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        E entity = type.m_20615_(m_177100_());
        BlockPos pos = m_177449_(relative);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Minecraft also marks a spawned mob as persistent so it cannot despawn; this stub does
        // not.
        m_177100_().m_7967_(entity);
        return entity;
    }

    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        return m_177176_(type, new BlockPos(x, y, z));
    }

    public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 relative) {
        E entity = type.m_20615_(m_177100_());
        Vec3 pos = m_177227_(relative);
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        m_177100_().m_7967_(entity);
        return entity;
    }

    public void m_177245_(BlockPos relative, Block block) {
        m_177100_().m_46597_(m_177449_(relative), block.m_49966_());
    }

    public <T extends Comparable<T>> void m_177255_(BlockPos relative, Property<T> property, T expected) {
        T actual = m_177100_().m_8055_(m_177449_(relative)).m_61143_(property);
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException("Expected property " + property + " to be " + expected + ", was " + actual + " at " + relative);
        }
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    public void m_177412_() {
        info.succeed();
    }

    public void m_177306_(long delay, Runnable task) {
        info.schedule(delay, task);
    }

    public void m_177423_(Runnable task) {
        info.onEachTick(task);
    }

    public void m_177361_(Runnable condition) {
        info.succeedWhen(condition);
    }
}
