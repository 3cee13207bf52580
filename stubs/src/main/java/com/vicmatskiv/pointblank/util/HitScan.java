// Stand-in for PointBlank's HitScan: ray tests along the shooter's look for blocks and entities.
package com.vicmatskiv.pointblank.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

public final class HitScan {
    private HitScan() {
    }

    public static List<HitResult> getObjectsInCrosshair(LivingEntity shooter, Vec3 start, Vec3 direction, float partialTick,
                                                        double maxDistance, int shotCount, double inaccuracy, long seed,
                                                        Predicate<Block> destroyBlockPredicate,
                                                        Predicate<Block> passThroughPredicate,
                                                        List<BlockPos> blockPosToDestroy) {
        Random random = new Random(seed);
        List<HitResult> results = new ArrayList<>();
        for (int shot = 0; shot < Math.max(1, shotCount); shot++) {
            Vec3 dir = direction.m_82520_(random.nextGaussian() * inaccuracy * 0.1,
                    random.nextGaussian() * inaccuracy * 0.1, random.nextGaussian() * inaccuracy * 0.1).m_82541_();
            results.add(trace(shooter, start, start.m_82549_(dir.m_82490_(maxDistance))));
        }
        return results;
    }

    static HitResult trace(Entity shooter, Vec3 start, Vec3 end) {
        Level level = shooter.m_9236_();
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, shooter));
        Vec3 reach = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        HitResult best = blockHit;
        double bestDistance = start.m_82557_(reach);
        for (Entity entity : level.m_6249_(shooter, new AABB(start, reach).m_82400_(1.0),
                e -> e.m_6084_() && e.m_6087_())) {
            Optional<Vec3> point = entity.m_20191_().m_82400_(0.3).m_82371_(start, reach);
            if (point.isPresent() && start.m_82557_(point.get()) < bestDistance) {
                bestDistance = start.m_82557_(point.get());
                best = new EntityHitResult(entity, point.get());
            }
        }
        return best;
    }

    public static boolean isHeadshot(LivingEntity target, Vec3 hitPosition) {
        return hitPosition != null && hitPosition.f_82480_ >= target.m_20188_() - 0.25;
    }
}
