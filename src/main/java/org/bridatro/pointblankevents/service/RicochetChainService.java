/*
 * Extends a server-side hitscan shot with block ricochets, slime bounces, chains to nearby living
 * entities and reflections off entities, and queues each extension as a further hitscan. The shot
 * handler calls onHitScanTargetHead when it enters each hit and onHitScanTargetReturn when it
 * leaves it, or abortCurrentHit to unwind early. Thread-local depth, shot context and budget tie
 * the nested calls of one shot together, and the context is built only at depth zero. Between
 * those calls, continueRicochetAndChain picks a mode from the hit type and the reflection flag
 * pushed at the head, then posts a GunRicochetEvent that listeners may cancel or rewrite. It hands
 * the follow-up to ShotContinuationEngine through the caller's RecursiveHitScanInvoker, and when
 * the outermost hit returns, the recorded trace segments are clumped and sent to the shooter.
 */
package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.events.GunRicochetEvent;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventSounds;
import org.bridatro.pointblankevents.trace.TraceSegment;
import org.bridatro.pointblankevents.util.BulletReflectionTracker;
import org.bridatro.pointblankevents.util.HitDirectionTracker;
import org.bridatro.pointblankevents.util.HitLocationTracker;
import org.bridatro.pointblankevents.util.InflatedEntityHitResultUtil;
import org.bridatro.pointblankevents.util.RicochetContextTracker;
import org.slf4j.Logger;

/**
 * An enum with no constants cannot be instantiated, so this type only groups static methods and
 * thread-local shot state.
 */
public enum RicochetChainService {
   ;

   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Counts the head calls on this thread that have not yet returned, with 0 meaning no shot is in
    * progress. For example, the root head goes 0 to 1, a follow-up head goes 1 to 2, its return
    * goes 2 to 1, and the root return goes 1 to 0 and flushes the trace.
    */
   private static final ThreadLocal<Integer> CALL_DEPTH = ThreadLocal.withInitial(() -> 0);
   /**
    * Set only when depth is 0 and removed when depth drops back to 0, so every nested hit of one
    * shot sees the same context.
    */
   private static final ThreadLocal<ShotContext> ACTIVE_CONTEXT = new ThreadLocal<>();
   /**
    * Never removed on return, so shotBudget can hand the same budget to a later root call on this
    * thread with the same correlation id and tick.
    */
   private static final ThreadLocal<ShotBudget> ACTIVE_BUDGET = new ThreadLocal<>();

   /**
    * Each call must be matched by onHitScanTargetReturn or abortCurrentHit, because it raises the
    * depth, opens a hit in ShotContinuationEngine and pushes one reflection flag.
    */
   public static void onHitScanTargetHead(@NotNull Player shooter, ItemStack gun, int slot,
         int correlationId, HitResult hit, double maxHitScanDistance) {
      if (shooter.m_9236_().f_46443_) return;

      int depth = CALL_DEPTH.get();
      // Only the outermost hit builds a context, so the counters, visited ids and segments of
      // nested follow-up hits span the whole shot.
      if (depth == 0) {
         ACTIVE_CONTEXT.set(createContext(shooter, gun, correlationId,
          shotBudget(correlationId, shooter.m_9236_().m_46467_())));
      }
      CALL_DEPTH.set(depth + 1);
      ShotContinuationEngine.beginHit();
      // The reflection roll for this hit stays on top of BulletReflectionTracker while
      // continueRicochetAndChain runs for it, and it is popped on return.
      BulletReflectionTracker.push(rollEntityReflection(shooter, gun, hit));
   }

   /**
    * Undoes one head call. A return at depth 0 is ignored, so extra returns do nothing.
    */
   public static void onHitScanTargetReturn(@NotNull Player shooter) {
      if (shooter.m_9236_().f_46443_) return;

      int depth = CALL_DEPTH.get();
      if (depth <= 0) return;

      BulletReflectionTracker.pop();
      depth--;

      // The context is read before its thread-local is removed, so the flush still receives it
      // after all per-shot trackers have been cleared.
      if (depth <= 0) {
         CALL_DEPTH.remove();
         ShotContext ctx = ACTIVE_CONTEXT.get();
         ACTIVE_CONTEXT.remove();
         RicochetContextTracker.clear();
         BulletReflectionTracker.clear();
         flushTraceContext(shooter, ctx);
      } else {
         CALL_DEPTH.set(depth);
      }
   }

   /**
    * Unwinds the current hit early. It acts only when the engine reports an open hit and depth is
    * above 0.
    */
   public static void abortCurrentHit(@NotNull Player shooter, @Nullable HitResult currentHit) {
      if (shooter.m_9236_().f_46443_) return;
      if (!ShotContinuationEngine.hasOpenHit()) return;

      int depth = CALL_DEPTH.get();
      if (depth <= 0) return;

      // Computed before onHitScanTargetReturn lowers the depth. Depth 1 means this is the
      // outermost hit, so the shot-wide piercing and direction state is cleared and the shot is
      // finished.
      boolean byRoot = depth == 1;
      ShotContinuationEngine.finishHit();
      if (byRoot) {
         PiercingHitscanService.clearShotState();
         HitDirectionTracker.clear();
      }
      onHitScanTargetReturn(shooter);

      // HitLocationTracker is popped only when a current hit is given and it is not a miss.
      if (currentHit != null && currentHit.m_6662_() != HitResult.Type.MISS) {
         HitLocationTracker.pop();
      }
      // For the root, finishShot runs last, after the return above has already flushed the trace.
      if (byRoot) ShotContinuationEngine.finishShot();
   }

   /**
    * Returns true only when a follow-up was queued. For an entity hit flagged as reflected,
    * reflection runs even when the context is disabled. Other entity hits need an enabled context
    * to chain. Block hits need an enabled context or a slime bounce surface.
    */
   public static boolean continueRicochetAndChain(@NotNull Player shooter, ItemStack gun, int slot,
         int correlationId, @NotNull HitResult hit, double maxHitScanDistance, List<BlockPos> blockPosToDestroy,
         @NotNull RecursiveHitScanInvoker invoker) {
      if (shooter.m_9236_().f_46443_) return false;

      ShotContext context = ACTIVE_CONTEXT.get();
      // A null context means the call came outside a head/return pair. A context whose segment
      // list is full stops any further continuation.
      if (context == null || context.isSegmentBudgetExhausted()) return false;

      if (hit.m_6662_() == HitResult.Type.ENTITY) {
         // For the same entity hit, reflection takes precedence over chaining.
         if (BulletReflectionTracker.isCurrentHitReflected()) {
            return tryReflectFromEntity(shooter, gun, slot, correlationId, hit, maxHitScanDistance,
             blockPosToDestroy, invoker, context);
         }
         if (!context.enabled) return false;
         return tryChainFromEntity(shooter, gun, slot, correlationId, hit, maxHitScanDistance,
          blockPosToDestroy, invoker, context);
      }

      if (hit.m_6662_() == HitResult.Type.BLOCK) {
         if (!context.enabled && !isSlimeBounceSurface(shooter, gun, hit)) return false;
         return tryRicochetFromBlock(shooter, gun, slot, correlationId, hit, maxHitScanDistance,
          blockPosToDestroy, invoker, context);
      }
      return false;
   }

   /**
    * Chains from the struck entity to the nearest visible living entity within chain range,
    * spending one chain and one budget unit.
    */
   private static boolean tryChainFromEntity(@NotNull Player player, ItemStack gun, int slot,
         int correlationId, @NotNull HitResult hitResult, double maxHitScanDistance,
         List<BlockPos> blockPosToDestroy, @NotNull RecursiveHitScanInvoker recursiveHitScanInvoker,
         @NotNull ShotContext context) {
      if (GunMechanicBlacklist.isChainBlacklisted(gun)
       || context.remainingChains <= 0
       || context.isSegmentBudgetExhausted()) {
         return false;
      }

      Entity source = ((EntityHitResult) hitResult).m_82443_();
      // The source is marked visited so it cannot become its own chain target or be picked again
      // by later continuations in this shot.
      context.visitedEntityIds.add(source.m_19879_());
      Vec3 sourceImpactPoint = hitResult.m_82450_();
      // A hit reported at the entity's feet is moved to the bounding box centre.
      if (Math.abs(sourceImpactPoint.f_82480_ - source.m_20186_()) < 0.01D) {
         sourceImpactPoint = source.m_20191_().m_82399_();
      }

      ChainTarget target = findNearestChainTarget(player, source, sourceImpactPoint,
       maxHitScanDistance, context);
      if (target == null) return false;

      Entity targetEntity = target.entity;
      Vec3 targetImpactPoint = target.impactPoint;
      // Distance is measured from the source impact point. With a target 6 blocks away and
      // maxHitScanDistance 40, the follow-up gets 34.
      double traveled = Math.max(0.0D, sourceImpactPoint.m_82554_(targetImpactPoint));
      double remainingDistance = maxHitScanDistance - traveled;
      if (remainingDistance <= 0.0D) return false;

      EntityHitResult followUpHit = new EntityHitResult(targetEntity, targetImpactPoint);
      Vec3 followUpDirection = targetImpactPoint.m_82546_(sourceImpactPoint);
      GunRicochetEvent event = new GunRicochetEvent(player, gun, slot, correlationId,
       hitResult, GunRicochetEvent.Mode.ENTITY_CHAIN, followUpHit, remainingDistance,
       followUpDirection);
      MinecraftForge.EVENT_BUS.post(event);
      if (event.isCanceled()) return false;

      // The hit, distance and direction are read back from the event after posting, so values set
      // by listeners replace the ones computed here.
      HitResult eventFollowUpHit = event.getFollowUpHit();
      if (eventFollowUpHit.m_6662_() == HitResult.Type.MISS) return false;

      remainingDistance = Math.max(0.0D, event.getRemainingDistance());
      if (remainingDistance <= 0.0D) return false;

      Vec3 segmentEnd = eventFollowUpHit.m_82450_();
      // The length check comes first, so a segment that is too short returns before
      // tryConsumeContinuation runs and does not spend budget.
      if (sourceImpactPoint.m_82557_(segmentEnd) < context.minSegmentLengthSqr
       || !context.tryConsumeContinuation()) {
         return false;
      }

      // The event direction is used unless it is near zero. The fallback is the vector from the
      // source to the follow-up point, and after that the pre-event direction.
      Vec3 resolvedDirection = event.getFollowUpDirection();
      if (resolvedDirection.m_82556_() < 1.0E-6D) {
         resolvedDirection = eventFollowUpHit.m_82450_().m_82546_(sourceImpactPoint);
         if (resolvedDirection.m_82556_() < 1.0E-6D) {
            resolvedDirection = followUpDirection;
         }
      }

      // Counters, the segment and lastSourcePos change only after every check passes, so a
      // rejected chain costs nothing.
      context.remainingChains--;
      context.segments.add(new TraceSegment(sourceImpactPoint, segmentEnd));
      context.lastSourcePos = sourceImpactPoint;
      // A follow-up entity is marked visited now, so later chains and ricochets in this shot skip
      // it.
      if (eventFollowUpHit instanceof EntityHitResult) {
         context.visitedEntityIds.add(((EntityHitResult)eventFollowUpHit).m_82443_().m_19879_());
      }
      return invokeFollowUpWithDamageMultiplier(player, gun, slot, correlationId, eventFollowUpHit,
       remainingDistance, blockPosToDestroy, recursiveHitScanInvoker,
       context.ricochetDamageMultiplier, resolvedDirection);
   }

   /**
    * Decides at hit entry whether this entity hit reflects the shot. The hit must be on a living
    * entity that has the BULLET_REFLECT_CHANCE attribute, and the gun must not be
    * reflection-blacklisted.
    */
   private static boolean rollEntityReflection(@NotNull Player player, ItemStack gun, @Nullable HitResult hit) {
      if (hit == null || hit.m_6662_() != HitResult.Type.ENTITY) return false;
      if (GunMechanicBlacklist.isReflectionBlacklisted(gun)) return false;

      Entity entity = ((EntityHitResult) hit).m_82443_();
      if (!(entity instanceof LivingEntity livingEntity)) return false;

      AttributeInstance attr = livingEntity.m_21051_(PBEventAttributes.BULLET_REFLECT_CHANCE.get());
      if (attr == null) return false;

      // The attribute passes through Mth.m_14008_ with bounds 0 and 1, so a value of 1.4 becomes 1
      // and -0.2 becomes 0. A chance of 0 returns false before any roll is drawn.
      float chance = (float) Mth.m_14008_(attr.m_22135_(), 0.0D, 1.0D);
      return chance > 0.0F && player.m_217043_().m_188501_() < chance;
   }

   /**
    * Mirrors the shot off the struck entity, then casts a new ray from just outside the hit point
    * to the first block or unvisited entity in that direction.
    */
   private static boolean tryReflectFromEntity(@NotNull Player player, ItemStack gun, int slot,
         int correlationId, @NotNull HitResult hit, double maxHitScanDistance, List<BlockPos> blockPosToDestroy,
         @NotNull RecursiveHitScanInvoker invoker, @NotNull ShotContext context) {
      if (context.isSegmentBudgetExhausted()) return false;

      Entity self = ((EntityHitResult) hit).m_82443_();
      context.visitedEntityIds.add(self.m_19879_());
      Vec3 hitPos = hit.m_82450_();
      // This is the same feet-to-centre correction used for chaining.
      if (Math.abs(hitPos.f_82480_ - self.m_20186_()) < 0.01D) {
         hitPos = self.m_20191_().m_82399_();
      }

      // Falls back in order: the tracked direction, then the line from the shooter's m_146892_
      // position to the hit point, then the shooter's m_20252_ vector.
      Vec3 incomingDir = HitDirectionTracker.peek();
      if (incomingDir == null || incomingDir.m_82556_() < 1.0E-6D) {
         incomingDir = hitPos.m_82546_(player.m_146892_());
         if (incomingDir.m_82556_() < 1.0E-6D) {
            incomingDir = player.m_20252_(0.0F);
         }
      }
      incomingDir = incomingDir.m_82541_();
      // The normal points from the box centre out to the hit point. A hit exactly at the centre
      // gives no normal, so the normal is derived from the incoming direction instead.
      Vec3 surfaceNormal = hitPos.m_82546_(self.m_20191_().m_82399_());
      if (surfaceNormal.m_82556_() < 1.0E-6D) {
         surfaceNormal = incomingDir.m_82548_();
      }
      surfaceNormal = surfaceNormal.m_82541_();

      // Mirror the incoming direction about the surface normal.
      Vec3 reflected = incomingDir.m_82546_(surfaceNormal.m_82490_(2.0D * incomingDir.m_82526_(surfaceNormal)));
      if (reflected.m_82556_() < 1e-6D) return false;
      reflected = reflected.m_82541_();

      // Starting 0.05 along the new direction keeps the next ray from beginning exactly on the
      // surface it just left.
      Vec3 start = hitPos.m_82549_(reflected.m_82490_(0.05D));
      // A zero or negative distance still casts a 0.1-long ray.
      double maxDist = Math.max(0.1D, maxHitScanDistance);
      Vec3 end = start.m_82549_(reflected.m_82490_(maxDist));
      Level level = player.m_9236_();

      // The block cast runs first, and the entity search is limited to the stretch up to the block
      // hit, so entities behind a wall are not found.
      BlockHitResult blockHit = level.m_45547_(new ClipContext(
       start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      double bDist = blockHit.m_6662_() == HitResult.Type.MISS ? maxDist
       : blockHit.m_82450_().m_82554_(start);

      Vec3 cursor = start.m_82549_(reflected.m_82490_(bDist));
      // The search box is padded by entitySearchPadding. The filter skips the shooter and every
      // entity already visited in this shot.
      AABB box = new AABB(start, cursor).m_82400_(PBEventsCombatTuning.entitySearchPadding());
      EntityHitResult entityHit = InflatedEntityHitResultUtil.getInflatedEntityHitResult(level, player, start,
       cursor, box, e -> e.m_6084_() && e.m_6087_() && e != player
       && !context.visitedEntityIds.contains(e.m_19879_()));

      HitResult followUpHit = blockHit;
      if (entityHit != null) {
         double eDist = entityHit.m_82450_().m_82554_(start);
         // The entity wins when it is at or before the block distance, so a tie goes to the
         // entity.
         if (eDist <= bDist) {
            followUpHit = entityHit;
         }
      }

      // This is set before the outcome is known, so flushTraceContext sends the trace even when
      // the reflected ray misses or the context is disabled.
      context.reflected = true;

      // On a miss, the ray is drawn out to its full length and the sound plays, but nothing is
      // queued.
      if (followUpHit.m_6662_() == HitResult.Type.MISS) {
         if (start.m_82557_(cursor) >= context.minSegmentLengthSqr) {
            context.segments.add(new TraceSegment(start, cursor));
         }
         tryPlayRicochetSound(player, hitPos, context);
         return false;
      }

      cursor = followUpHit.m_82450_();
      // A follow-up closer than the minimum segment length is dropped, and no event is posted.
      if (start.m_82557_(cursor) < context.minSegmentLengthSqr) return false;

      double traveled = Math.max(0.0D, start.m_82554_(cursor));
      double remaining = maxHitScanDistance - traveled;
      if (remaining <= 0.0D) return false;

      Vec3 followUpDirection = cursor.m_82546_(start);
      GunRicochetEvent event = new GunRicochetEvent(player, gun, slot, correlationId, hit,
       GunRicochetEvent.Mode.ENTITY_REFLECT, followUpHit, remaining, followUpDirection);
      MinecraftForge.EVENT_BUS.post(event);
      if (event.isCanceled()) return false;

      followUpHit = event.getFollowUpHit();
      if (followUpHit.m_6662_() == HitResult.Type.MISS) return false;

      remaining = Math.max(0.0D, event.getRemainingDistance());
      if (remaining <= 0.0D) return false;

      cursor = followUpHit.m_82450_();
      if (start.m_82557_(cursor) < context.minSegmentLengthSqr
       || !context.tryConsumeContinuation()) {
         return false;
      }

      Vec3 resolvedDirection = event.getFollowUpDirection();
      if (resolvedDirection.m_82556_() < 1.0E-6D) {
         resolvedDirection = followUpHit.m_82450_().m_82546_(start);
         if (resolvedDirection.m_82556_() < 1.0E-6D) {
            resolvedDirection = followUpDirection;
         }
      }

      context.lastSourcePos = start;
      context.segments.add(new TraceSegment(start, cursor));
      if (followUpHit instanceof EntityHitResult) {
         context.visitedEntityIds.add(((EntityHitResult)followUpHit).m_82443_().m_19879_());
      }
      tryPlayRicochetSound(player, hitPos, context);
      // Reflection passes a damage multiplier of 1.0, unlike chains and block bounces, which pass
      // ricochetDamageMultiplier.
      return invokeFollowUpWithDamageMultiplier(player, gun, slot, correlationId, followUpHit,
       remaining, blockPosToDestroy, invoker, 1.0D, resolvedDirection);
   }

   /**
    * Bounces the shot off the struck block face, with an optional bias toward the normal and a
    * random scatter cone, then casts the new ray like an entity reflection does.
    */
   private static boolean tryRicochetFromBlock(@NotNull Player player, ItemStack gun, int slot,
         int correlationId, HitResult hitResult, double maxHitScanDistance, List<BlockPos> blockPosToDestroy,
         @NotNull RecursiveHitScanInvoker recursiveHitScanInvoker, @NotNull ShotContext context) {
      if (GunMechanicBlacklist.isRicochetBlacklisted(gun)) return false;

      // Slime is checked before the budget, and a slime surface skips both the bounce count and
      // the chance roll.
      boolean slime = isSlimeBounceSurface(player, gun, hitResult);
      if (context.isSegmentBudgetExhausted()) return false;
      // Slime surfaces always bounce, regardless of ricochet stats.
      if (!slime) {
         if (context.remainingBounces <= 0 || context.ricochetChance <= 0.0F) return false;
         // The bounce fails when the roll exceeds ricochetChance. A chance of 1 never fails this
         // test.
         if (player.m_217043_().m_188501_() > context.ricochetChance) return false;
      }

      BlockHitResult blockHitResult = (BlockHitResult) hitResult;
      Vec3 blockImpactPoint = blockHitResult.m_82450_();
      Vec3 normal = Vec3.m_82528_(blockHitResult.m_82434_().m_122436_()).m_82541_();
      // lastSourcePos is the shooter's m_146892_ position for the first bounce and the start of
      // the latest continuation after that. If the two points coincide, the shooter's m_20252_
      // vector is used.
      Vec3 inDir = blockImpactPoint.m_82546_(context.lastSourcePos).m_82541_();
      if (inDir.m_82556_() < 1.0E-6D) inDir = player.m_20252_(0.0F);

      Vec3 reflected = inDir.m_82546_(normal.m_82490_(2.0D * inDir.m_82526_(normal)));
      // The bias adds up to one unit of the normal before renormalising, tilting the bounce away
      // from the surface. A bias of 0 leaves a pure mirror.
      reflected = reflected.m_82549_(normal.m_82490_(context.ricochetAngleBias));

      // Random cone offset around the reflected direction.
      if (context.ricochetScatter > 0.0D) {
         // If the reflected direction is parallel to the normal, the first perpendicular axis is
         // built against world up instead.
         Vec3 perp1 = reflected.m_82537_(normal).m_82541_();
         if (perp1.m_82556_() < 1.0E-6D) {
            perp1 = reflected.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
         }
         Vec3 perp2 = reflected.m_82537_(perp1).m_82541_();
         double theta = player.m_217043_().m_188500_() * Math.PI * 2.0D;
         // The offset is tan of the scatter angle times a random fraction. At 10 degrees the
         // largest offset is about 0.176, which keeps the deviation within 10 degrees.
         double spread = Math.tan(Math.toRadians(context.ricochetScatter))
          * player.m_217043_().m_188500_();
         reflected = reflected.m_82549_(perp1.m_82490_(Math.cos(theta) * spread))
          .m_82549_(perp2.m_82490_(Math.sin(theta) * spread));
      }
      reflected = reflected.m_82541_();

      if (reflected.m_82556_() < 1.0E-6D) return false;

      Vec3 start = blockImpactPoint.m_82549_(reflected.m_82490_(0.05D));
      double maxDist = Math.max(0.1D, maxHitScanDistance);
      Vec3 end = start.m_82549_(reflected.m_82490_(maxDist));
      Level level = player.m_9236_();

      BlockHitResult blockHit = level.m_45547_(new ClipContext(
       start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      double bDist = blockHit.m_6662_() == HitResult.Type.MISS ? maxDist
       : blockHit.m_82450_().m_82554_(start);

      Vec3 cursor = start.m_82549_(reflected.m_82490_(bDist));
      AABB box = new AABB(start, cursor).m_82400_(PBEventsCombatTuning.entitySearchPadding());
      EntityHitResult entityHit = InflatedEntityHitResultUtil.getInflatedEntityHitResult(level, player, start,
       cursor, box, e -> e.m_6084_() && e.m_6087_() && e != player
       && !context.visitedEntityIds.contains(e.m_19879_()));

      HitResult followUpHit = blockHit;
      if (entityHit != null) {
         double eDist = entityHit.m_82450_().m_82554_(start);
         if (eDist <= bDist) {
            followUpHit = entityHit;
         }
      }

      // A missed bounce records its segment but plays no sound, unlike a missed reflection.
      if (followUpHit.m_6662_() == HitResult.Type.MISS) {
         if (start.m_82557_(cursor) >= context.minSegmentLengthSqr) {
            context.segments.add(new TraceSegment(start, cursor));
         }
         return false;
      }

      cursor = followUpHit.m_82450_();
      if (start.m_82557_(cursor) < context.minSegmentLengthSqr) return false;

      double traveled = Math.max(0.0D, start.m_82554_(cursor));
      double remaining = maxHitScanDistance - traveled;
      if (remaining <= 0.0D) return false;

      Vec3 followUpDirection = cursor.m_82546_(start);
      GunRicochetEvent event = new GunRicochetEvent(player, gun, slot, correlationId,
       hitResult, GunRicochetEvent.Mode.BLOCK_BOUNCE, followUpHit, remaining,
       followUpDirection);
      MinecraftForge.EVENT_BUS.post(event);
      if (event.isCanceled()) return false;

      followUpHit = event.getFollowUpHit();
      if (followUpHit.m_6662_() == HitResult.Type.MISS) return false;

      remaining = Math.max(0.0D, event.getRemainingDistance());
      if (remaining <= 0.0D) return false;

      cursor = followUpHit.m_82450_();
      if (start.m_82557_(cursor) < context.minSegmentLengthSqr
       || !context.tryConsumeContinuation()) {
         return false;
      }

      Vec3 resolvedDirection = event.getFollowUpDirection();
      if (resolvedDirection.m_82556_() < 1.0E-6D) {
         resolvedDirection = followUpHit.m_82450_().m_82546_(start);
         if (resolvedDirection.m_82556_() < 1.0E-6D) {
            resolvedDirection = followUpDirection;
         }
      }

      // All state changes wait until the event and budget checks pass. remainingBounces is
      // decremented for slime bounces as well.
      context.lastSourcePos = start;
      if (slime) {
         context.slimeBounced = true;
      }
      context.remainingBounces--;
      context.segments.add(new TraceSegment(start, cursor));
      if (followUpHit instanceof EntityHitResult) {
         context.visitedEntityIds.add(((EntityHitResult)followUpHit).m_82443_().m_19879_());
      }
      tryPlayRicochetSound(player, blockImpactPoint, context);
      return invokeFollowUpWithDamageMultiplier(player, gun, slot, correlationId, followUpHit,
       remaining, blockPosToDestroy, recursiveHitScanInvoker, context.ricochetDamageMultiplier,
       resolvedDirection);
   }

   /**
    * Supplied by the shot handler to run a hitscan from a given hit. It is queued through
    * ShotContinuationEngine here, not called directly.
    */
   @FunctionalInterface
   public interface RecursiveHitScanInvoker {
      void invoke(Player player, ItemStack gun, int slot, int correlationId,
          HitResult hitResult, double maxHitScanDistance, List<BlockPos> blockPosToDestroy);
   }

   /**
    * Wraps the invoker call in a task and enqueues it with the damage multiplier and direction.
    * The engine's result becomes this method's return value.
    */
   private static boolean invokeFollowUpWithDamageMultiplier(Player player, ItemStack gun,
         int slot, int correlationId, HitResult followUpHit, double maxHitScanDistance,
         List<BlockPos> blockPosToDestroy, @NotNull RecursiveHitScanInvoker recursiveHitScanInvoker,
         double followUpDamageMultiplier, Vec3 followUpDirection) {
         return ShotContinuationEngine.enqueueInherited(
               () -> recursiveHitScanInvoker.invoke(player, gun, slot, correlationId,
               followUpHit, maxHitScanDistance, blockPosToDestroy),
               followUpDamageMultiplier, followUpDirection);
   }

   /**
    * Returns the closest living, unvisited candidate whose impact point is reachable and not
    * blocked by a block from the source impact point, or null if there is none.
    */
   @Nullable
   private static ChainTarget findNearestChainTarget(@NotNull Player shooter, @NotNull Entity sourceEntity,
         @NotNull Vec3 sourceHitPosition, double maxTravelDistance, @NotNull ShotContext context) {
      double range = context.chainRange;
      // A chain range of 0 or no distance left means no target is searched for.
      if (range <= 0.0D || maxTravelDistance <= 0.0D) return null;
      AABB searchBox = sourceEntity.m_20191_().m_82400_(range);
      // Squared limits avoid square roots. A range of 8 compares against 64.
      double maxDistSqr = range * range;
      double maxTravelDistSqr = maxTravelDistance * maxTravelDistance;
      List<ChainTarget> candidates = new ArrayList<>();

      for (Entity candidate : shooter.m_9236_().m_6249_(sourceEntity, searchBox,
       e -> e instanceof LivingEntity living && living.m_6084_())) {
         if (candidate == shooter || context.visitedEntityIds.contains(candidate.m_19879_())) continue;

         // Two different distances are checked: entity-to-entity distance against chain range,
         // then impact-point distance against the minimum segment length and the remaining travel.
         double distSqr = candidate.m_20280_(sourceEntity);
         if (distSqr > maxDistSqr) continue;

         Vec3 hit = resolveImpactPoint(candidate, sourceHitPosition);
         double d = sourceHitPosition.m_82557_(hit);
         if (d < context.minSegmentLengthSqr || d > maxTravelDistSqr) continue;

         candidates.add(new ChainTarget(candidate, hit, distSqr));
      }

      // The queue yields the smallest distanceSqr first. A blocked candidate is skipped, so a
      // farther visible one can still win.
      PriorityQueue<ChainTarget> sorted = new PriorityQueue<>(candidates);
      while (!sorted.isEmpty()) {
         ChainTarget t = sorted.remove();
         if (hasLineOfSight(shooter.m_9236_(), shooter, sourceHitPosition, t.impactPoint)) {
            return t;
         }
      }
      return null;
   }

   /**
    * Aims 0.15 below the height m_20186_ plus m_20192_ at the target's x and z. It returns where
    * the line from the source to that aim point meets the inflated box, or the aim point itself
    * when m_82371_ finds nothing.
    */
   @NotNull
   private static Vec3 resolveImpactPoint(@NotNull Entity target, @NotNull Vec3 source) {
      double chestY = target.m_20186_() + target.m_20192_();
      Vec3 aim = new Vec3(target.m_20185_(), chestY - 0.15D, target.m_20189_());
      return target.m_20191_().m_82400_(PBEventsCombatTuning.hitboxInflation())
       .m_82371_(source, aim).orElse(aim);
   }

   /**
    * Only the collider block shapes along the line count. Fluids are ignored, and no entities are
    * checked.
    */
   private static boolean hasLineOfSight(@NotNull Level level, Player shooter, @NotNull Vec3 from, @NotNull Vec3 to) {
      BlockHitResult bhr = level.m_45547_(new ClipContext(from, to,
       ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
      return bhr.m_6662_() == HitResult.Type.MISS;
   }

   /**
    * Reuses the thread's budget when both the correlation id and the tick match, so repeated root
    * calls for one shot in one tick share a single continuation allowance.
    */
   @NotNull
   private static ShotBudget shotBudget(int correlationId, long gameTime) {
      ShotBudget existing = ACTIVE_BUDGET.get();
      if (existing != null && existing.matches(correlationId, gameTime)) return existing;
      ShotBudget fresh = new ShotBudget(correlationId, gameTime);
      ACTIVE_BUDGET.set(fresh);
      return fresh;
   }

   /**
    * Most stats are the player attribute plus a gun-scoped add, and damage is attribute times a
    * gun-scoped multiplier, each bounded by a config cap. Counts are floored, so bounces of 1.8
    * plus 0.5 give 2.
    */
   @NotNull
   private static ShotContext createContext(@NotNull Player player, @NotNull ItemStack gunStack,
         int correlationId, @NotNull ShotBudget budget) {
      float ricochetChance = (float) Mth.m_14008_(
       readAttribute(player, PBEventAttributes.RICOCHET_CHANCE)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_CHANCE),
       0.0D, 1.0D);

      int maxRicochets = Mth.m_14045_(
       (int) Math.floor(readAttribute(player, PBEventAttributes.RICOCHET_BOUNCES)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_BOUNCES)),
       0, PBEventsCombatTuning.ricochetMaxBounces());

      int maxChains = Mth.m_14045_(
       (int) Math.floor(readAttribute(player, PBEventAttributes.CHAIN_TARGETS)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.CHAIN_TARGETS)),
       0, PBEventsCombatTuning.ricochetMaxChains());

      double chainRange = Mth.m_14008_(
       readAttribute(player, PBEventAttributes.CHAIN_RANGE)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.CHAIN_RANGE),
       0.0D, PBEventsCombatTuning.ricochetMaxChainRange());

      double damageMultiplier = Mth.m_14008_(
       readAttribute(player, PBEventAttributes.RICOCHET_DAMAGE_MULT)
        * GunStatModifierService.scopedMul(player, gunStack, GunStat.RICOCHET_DAMAGE_MULT),
       0.0D, PBEventsCombatTuning.ricochetMaxDamageMultiplier());

      int budgetCap = PBEventsCombatTuning.ricochetMaxSegmentsPerShot();
      // Enabled needs either usable bounces (chance above 0 and at least one bounce) or at least
      // one chain. For example, a chance of 0.5 with 0 bounces and 0 chains is disabled.
      boolean enabled = (ricochetChance > 0.0F && maxRicochets > 0) || maxChains > 0;

      double ricochetAngleBias = Mth.m_14008_(
       readAttribute(player, PBEventAttributes.RICOCHET_ANGLE_BIAS)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_ANGLE_BIAS),
       0.0D, 1.0D);

      double ricochetScatter = Mth.m_14008_(
       readAttribute(player, PBEventAttributes.RICOCHET_SCATTER)
        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_SCATTER),
       0.0D, PBEventsCombatTuning.ricochetMaxScatterDegrees());

      ShotContext ctx = new ShotContext(
       player.m_19879_(),
       correlationId,
       ricochetChance,
       ricochetAngleBias,
       ricochetScatter,
       maxRicochets,
       maxChains,
       chainRange,
       damageMultiplier,
       budgetCap,
       PBEventsCombatTuning.ricochetMinSegmentLength(),
       enabled,
       budget
      );
      // The first block bounce measures its incoming direction from this position.
      ctx.lastSourcePos = player.m_146892_();
      return ctx;
   }

   /**
    * Requires a block hit, both environment config toggles and a gun not blacklisted for
    * environment interaction. The block state at the hit position must then match Blocks.f_50374_.
    */
   private static boolean isSlimeBounceSurface(@NotNull Player shooter, ItemStack gunStack, @NotNull HitResult hitResult) {
      if (hitResult.m_6662_() != HitResult.Type.BLOCK) return false;
      if (!PBEventsCombatTuning.envInteractionEnabled()
       || !PBEventsCombatTuning.envBounceSlime()) return false;
      if (GunMechanicBlacklist.isEnvironmentInteractionBlacklisted(gunStack)) return false;

      BlockHitResult bh = (BlockHitResult)hitResult;
      BlockState state = shooter.m_9236_().m_8055_(bh.m_82425_());
      return state.m_60713_(Blocks.f_50374_);
   }

   private static double readAttribute(@NotNull Player player, @NotNull RegistryObject<Attribute> attr) {
      AttributeInstance inst = player.m_21051_(attr.get());
      // When the player has no instance of the attribute, the value from the attribute's own
      // m_22082_ is used.
      return inst != null ? inst.m_22135_() : attr.get().m_22082_();
   }

   /**
    * Sends nothing unless the shot was enabled, bounced on slime or reflected, and at least one
    * segment was recorded.
    */
   private static void flushTraceContext(Player player, @Nullable ShotContext context) {
      if (context == null) return;
      if (!context.enabled && !context.slimeBounced && !context.reflected) return;
      if (context.segments.isEmpty()) return;

      // The raw segments are merged and limited with the config clumping angle, distance, minimum
      // length and per-shot maximum before sending.
      List<TraceSegment> clumped = TraceSegmentClumper.clump(
       context.segments,
       PBEventsCombatTuning.ricochetClumpAngleDeg(),
       PBEventsCombatTuning.ricochetClumpDistance(),
       PBEventsCombatTuning.ricochetMinSegmentLength(),
       PBEventsCombatTuning.ricochetMaxSegmentsPerShot()
      );
      if (clumped.isEmpty()) return;

      // Only a ServerPlayer is sent the trace. The debug log runs either way and reports both the
      // clumped and raw segment counts.
      if (player instanceof ServerPlayer sp) {
         PBEventsNetwork.sendRicochetTrace(sp, clumped);
      }
      if (PBEventsCombatTuning.debugRicochetLog()) {
         LOGGER.info("[PBEvents][ricochet] shooter={} correlation={} segments={} rawSegments={}",
          context.shooterEntityId, context.correlationId,
          clumped.size(), context.segments.size());
      }
   }

   private static void tryPlayRicochetSound(@NotNull Player player, @NotNull Vec3 pos, @NotNull ShotContext context) {
      // With first-only enabled, the first call in a shot sets the flag and later calls return
      // here.
      if (context.ricochetSoundPlayed && PBEventsCombatTuning.ricochetSoundFirstOnly()) return;

      // Pitch is the base plus a roll scaled by the jitter, so a base of 0.9 and jitter of 0.2
      // give a pitch between 0.9 and 1.1.
      player.m_9236_().m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
       PBEventSounds.RICOCHET.get(), SoundSource.PLAYERS,
       PBEventsCombatTuning.ricochetSoundVolume(),
       PBEventsCombatTuning.ricochetSoundPitchBase()
           + player.m_217043_().m_188501_() * PBEventsCombatTuning.ricochetSoundPitchJitter());
      context.ricochetSoundPlayed = true;
   }

   /**
    * Depth 1 is the root hit, so this is true only inside a nested follow-up head call.
    */
   public static boolean isRecursiveFollowUp() {
      return CALL_DEPTH.get() > 1;
   }

   /**
    * Spends one unit from the active shot's budget. It returns false when no shot is active or the
    * budget is empty.
    */
   public static boolean tryConsumeContinuation() {
      ShotContext ctx = ACTIVE_CONTEXT.get();
      return ctx != null && ctx.tryConsumeContinuation();
   }

   @Deprecated(forRemoval = false)
   public static boolean isRicochet() {
      return isRecursiveFollowUp();
   }

   /**
    * The continuation allowance for one correlation id in one tick, possibly shared by several
    * contexts.
    */
   private static final class ShotBudget {
      private final int correlationId;
      private final long gameTick;
      private int remaining;

      private ShotBudget(int correlationId, long gameTick) {
         this.correlationId = correlationId;
         this.gameTick = gameTick;
         // Starts at maxContinuationsPerShot as read when the budget is created.
         this.remaining = PBEventsCombatTuning.maxContinuationsPerShot();
      }

      private boolean matches(int id, long tick) {
         return correlationId == id && gameTick == tick;
      }

      /**
       * With remaining at 2, calls return true, true, then false, and remaining stays at 0.
       */
      private boolean tryConsume() {
         if (remaining <= 0) return false;
         remaining--;
         return true;
      }
   }

   /**
    * Orders candidates by entity distance only, ascending, for the priority queue.
    */
   private static final class ChainTarget implements Comparable<ChainTarget> {
      private final Entity entity;
      private final Vec3 impactPoint;
      private final double distanceSqr;

      private ChainTarget(Entity entity, Vec3 impactPoint, double distanceSqr) {
         this.entity = entity;
         this.impactPoint = impactPoint;
         this.distanceSqr = distanceSqr;
      }

      @Override
      public int compareTo(@NotNull ChainTarget o) {
         return Double.compare(this.distanceSqr, o.distanceSqr);
      }
   }

   /**
    * Per-shot state. The stat fields are fixed at creation, while the counters, visited ids,
    * segments and flags change as continuations are taken.
    */
   private static final class ShotContext {
        /**
         * The start of the latest continuation segment, used as the origin for the next block
         * bounce's incoming direction.
         */
        public Vec3 lastSourcePos;
        private final int shooterEntityId;
        private final int correlationId;
        private final boolean enabled;
        private final double minSegmentLengthSqr;
        private final int maxSegments;
        private final float ricochetChance;
        private final double ricochetAngleBias;

        private final double ricochetScatter;
        private final double chainRange;
        private final double ricochetDamageMultiplier;
        private int remainingBounces;
        private int remainingChains;
        /**
         * Ids of entities already struck or targeted in this shot, excluded from chain search and
         * from reflection and bounce ray targets.
         */
        private final Set<Integer> visitedEntityIds = new HashSet<>();
        /**
         * Raw segments in the order they were taken, including those drawn for missed bounces and
         * reflections.
         */
        private final List<TraceSegment> segments = new ArrayList<>();
        private final ShotBudget budget;
        private boolean ricochetSoundPlayed;
        private boolean slimeBounced;
        private boolean reflected;
        private ShotContext(int shooterEntityId, int correlationId, float ricochetChance,
                          double ricochetAngleBias, double ricochetScatter,
                          int remainingBounces, int remainingChains, double chainRange,
                          double ricochetDamageMultiplier, int maxSegments,
                          double minSegmentLength, boolean enabled,
                          @NotNull ShotBudget budget) {
              this.shooterEntityId = shooterEntityId;
              this.correlationId = correlationId;
              this.ricochetChance = ricochetChance;
              this.ricochetAngleBias = ricochetAngleBias;
              this.ricochetScatter = ricochetScatter;
              this.remainingBounces = remainingBounces;
              this.remainingChains = remainingChains;
              this.budget = budget;
              this.chainRange = chainRange;
              this.ricochetDamageMultiplier = ricochetDamageMultiplier;
              this.maxSegments = maxSegments;
            // Stored squared for comparison against squared distances. A minimum length of 0.5
            // becomes 0.25.
            this.minSegmentLengthSqr = minSegmentLength * minSegmentLength;
            this.enabled = enabled;
        }

      /**
       * Counts raw segments, so a miss segment recorded on a bounce or reflection also uses up
       * room.
       */
      private boolean isSegmentBudgetExhausted() {
         return this.segments.size() >= this.maxSegments;
      }

      /**
       * Delegates to the ShotBudget, which may be shared with other contexts of the same id and
       * tick.
       */
      private boolean tryConsumeContinuation() {
         return this.budget.tryConsume();
      }
   }
}
