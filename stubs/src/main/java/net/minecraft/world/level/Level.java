// Stand-in for Minecraft's Level: keeps entities and block states, answers entity and ray queries, keeps the clock, and records sounds, particles and game events.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.EuclideanGameEventListenerRegistry;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistry;

public abstract class Level implements LevelAccessor {
    private static final ResourceKey<Registry<Biome>> BIOMES = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
    private static final Holder<Biome> PLAINS = plains();
    private static final int RECORD_LIMIT = 4096;

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    public final List<EmittedGameEvent> gameEvents = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final FeatureFlagSet features = new FeatureFlagSet();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Cell, BlockState> blocks = new HashMap<>();
    private final Map<Cell, GameEventListener> blockListeners = new HashMap<>();
    private final EuclideanGameEventListenerRegistry listenerRegistry;
    private final ServerLevelData levelData = time -> this.gameTime = time;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registries) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.registries = registries;
        // The random is seeded from the dimension's name, so each run draws the same numbers; the
        // game's level random is unseeded.
        this.f_46441_ = RandomSource.m_216335_(dimension.m_135782_().hashCode());
        this.listenerRegistry = this instanceof ServerLevel server ? new EuclideanGameEventListenerRegistry(server) : null;
    }

    private static Holder<Biome> plains() {
        Biome biome = new Biome();
        ForgeRegistry.<Biome>forKey(BIOMES).register(new ResourceLocation("plains"), biome);
        return new Registry<Biome>(BIOMES).wrapAsHolder(biome);
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RegistryAccess m_9598_() {
        return registries;
    }

    public FeatureFlagSet m_246046_() {
        return features;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public ServerLevelData m_6106_() {
        return levelData;
    }

    public long m_46467_() {
        return gameTime;
    }

    /**
     * Day time is the game time here; in the game it is kept apart and can be set on its own.
     */
    public long m_46468_() {
        return gameTime;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position is plains here; the game looks the biome up from the world.
        return PLAINS;
    }

    /** isThundering: the stand-in world has no weather cycle, so it stays clear. */
    public boolean m_46470_() {
        return false;
    }

    /** isRainingAt: never, as the stand-in world stays clear. */
    public boolean m_46758_(BlockPos pos) {
        return false;
    }

    /** canSeeSky: nothing but air above the position. */
    public boolean m_45527_(BlockPos pos) {
        Cell at = Cell.of(pos);
        return blocks.keySet().stream().noneMatch(c -> c.x == at.x && c.z == at.z && c.y > at.y);
    }

    /** getMaxLocalRawBrightness: sky light, dimmed at night; no block here gives off light. */
    public int m_46803_(BlockPos pos) {
        // Night comes in one step: game time 37000 gives 37000 % 24000 = 13000 and so 4, while
        // 12999 still gives 15; the game dims the sky gradually.
        long time = m_46468_() % 24000L;
        return m_45527_(pos) ? (time >= 13000L && time < 23000L ? 4 : 15) : 0;
    }

    // ---- blocks

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(Cell.of(pos));
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** setBlockAndUpdate: places the state, swapping the game event listener a block keeps. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        Cell cell = Cell.of(pos);
        BlockState old = m_8055_(pos);
        // No neighbour or shape updates follow, unlike the game's call, which also tells
        // neighbours and clients.
        if (state.m_60713_(Blocks.f_50016_)) {
            blocks.remove(cell);
        } else {
            blocks.put(cell, state);
        }
        if (listenerRegistry != null && old.m_60734_() != state.m_60734_()) {
            GameEventListener gone = blockListeners.remove(cell);
            if (gone != null) {
                listenerRegistry.unregister(gone);
            }
            GameEventListener added = state.m_60734_().listenerAt((ServerLevel) this, pos);
            if (added != null) {
                blockListeners.put(cell, added);
                listenerRegistry.register(added);
            }
        }
        return !old.equals(state);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_46597_(pos, Blocks.f_50016_.m_49966_());
    }

    public boolean m_46953_(BlockPos pos, boolean dropBlock, Entity breaker) {
        // The drop flag and the breaker are ignored, so nothing drops and no break effect or
        // destroy game event follows, unlike the game.
        return !m_8055_(pos).m_60713_(Blocks.f_50016_) && m_46597_(pos, Blocks.f_50016_.m_49966_());
    }

    public void m_186460_(BlockPos pos, Block block, int delay) {
        // The tick is only recorded; this method never runs the block's tick.
        record(scheduledTicks, new ScheduledTick(pos, block, gameTime + delay));
    }

    /** noCollision: no colliding block overlaps the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Each colliding block fills its whole cell, and the entity argument is ignored; the game
        // uses block shapes and also checks entities and the world border.
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockState state = blocks.get(new Cell(x, y, z));
                    if (state != null && state.m_60734_().hasCollision()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** clip: walks the blocks the segment crosses and stops at the first one the context counts. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from;
        double[] d = {context.to.f_82479_ - from.f_82479_, context.to.f_82480_ - from.f_82480_, context.to.f_82481_ - from.f_82481_};
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = (int) Math.signum(d[i]);
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(d[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * delta[i];
        }
        double t = 0.0;
        int axis = -1;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            // A stopping block counts as its whole cell, so a ray meets a slab at the cell's face;
            // the game tests the block's collision or outline shape.
            if (context.stopsAt(m_8055_(pos))) {
                Direction face = axis < 0 ? nearest(-d[0], -d[1], -d[2])
                        : facing(axis == 0 ? -step[0] : 0, axis == 1 ? -step[1] : 0, axis == 2 ? -step[2] : 0);
                Vec3 at = from.m_165921_(context.to, t);
                if (axis >= 0) {
                    double[] exact = {at.f_82479_, at.f_82480_, at.f_82481_};
                    exact[axis] = cell[axis] + (step[axis] > 0 ? 0 : 1);
                    at = new Vec3(exact[0], exact[1], exact[2]);
                }
                return new BlockHitResult(at, face, pos, axis < 0);
            }
            axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
        }
        return BlockHitResult.m_82426_(context.to, nearest(d[0], d[1], d[2]), BlockPos.m_274446_(context.to));
    }

    private static Direction facing(int x, int y, int z) {
        for (Direction direction : Direction.values()) {
            if (direction.m_122429_() == x && direction.m_122430_() == y && direction.m_122431_() == z) {
                return direction;
            }
        }
        return Direction.UP;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az && ax > 0) {
            return facing((int) Math.signum(x), 0, 0);
        }
        if (az >= ay && az > 0) {
            return facing(0, 0, (int) Math.signum(z));
        }
        return y < 0 ? Direction.DOWN : Direction.UP;
    }

    // ---- entities

    public boolean m_7967_(Entity entity) {
        // This always returns true and drops a repeat add silently; the game's call returns false
        // for an entity whose UUID is already present.
        entities.removeIf(Entity::m_213877_);
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    private List<Entity> live() {
        entities.removeIf(Entity::m_213877_);
        return List.copyOf(entities);
    }

    public Entity m_6815_(int id) {
        for (Entity entity : live()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : live()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : live()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    /** getEntities: every entity the test accepts, wherever it is. */
    public <T extends Entity> List<T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : live()) {
            T cast = test.m_141992_(entity);
            if (cast != null && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** getNearestPlayer: the closest player within range (any distance when range is negative). */
    public Player m_45930_(Entity from, double range) {
        Player nearest = null;
        double best = range < 0 ? Double.MAX_VALUE : range * range;
        for (Entity entity : live()) {
            // Spectators count here too; the game leaves them out.
            if (entity instanceof Player player && from.m_20280_(player) <= best) {
                best = from.m_20280_(player);
                nearest = player;
            }
        }
        return nearest;
    }

    // ---- sounds, particles, game events (recorded: nothing is heard or drawn)

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(playedSounds, new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch));
    }

    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        record(particles, new Particle(options, new Vec3(x, y, z), new Vec3(dx, dy, dz)));
    }

    public void m_220400_(Entity source, GameEvent event, Vec3 pos) {
        record(gameEvents, new EmittedGameEvent(source, event, pos));
        if (listenerRegistry != null) {
            // Listeners hear the event at once; in the game a vibration reaches them after a delay
            // set by distance.
            listenerRegistry.dispatch(event, pos);
        }
    }

    private static <T> void record(List<T> list, T entry) {
        if (list.size() >= RECORD_LIMIT) {
            list.remove(0);
        }
        list.add(entry);
    }

    public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 pos, float volume, float pitch) {
    }

    public record Particle(ParticleOptions options, Vec3 pos, Vec3 velocity) {
    }

    public record EmittedGameEvent(Entity source, GameEvent event, Vec3 pos) {
    }

    public record ScheduledTick(BlockPos pos, Block block, long dueTick) {
    }

    private record Cell(int x, int y, int z) {
        static Cell of(BlockPos pos) {
            return new Cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }
}
