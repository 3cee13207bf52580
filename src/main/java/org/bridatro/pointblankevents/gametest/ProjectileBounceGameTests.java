/*
 * Game tests for the bounce behaviour that the mod adds to physical projectiles. Each test sets
 * ricochet attributes on the helper's player, spawns a SlowProjectile from the configured ammo and
 * attaches the gun context. It then gives the projectile a velocity and builds a block hit with
 * wallHit. Finally it calls tryBounce through the PhysicalProjectileBounce cast and inspects the
 * velocity, the trajectory and the PhysicalProjectileBounceData state.
 */
package org.bridatro.pointblankevents.gametest;

import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.item.AmmoItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.service.GunProjectileContextService;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounce;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounceData;

/**
 * Tests register under the pointblankevents namespace. With the template prefix turned off, each
 * test names its structure directly through templateNamespace and the template value.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ProjectileBounceGameTests {

    /**
     * Gun item whose stack is attached as firing context. The id must resolve in the item registry
     * or itemStack fails its check.
     */
    private static final ResourceLocation TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "smaw");
    /**
     * Ammo whose createProjectile must yield a SlowProjectile for either test to run.
     */
    private static final ResourceLocation TEST_AMMO = ResourceLocation.fromNamespaceAndPath("pointblank", "smaw_rocket");
    /**
     * Tolerance for comparing the reflected velocity components, speed and damage multiplier,
     * which are doubles.
     */
    private static final double EPSILON = 0.000001D;

    private ProjectileBounceGameTests() {
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void physicalProjectileReflectsAndConsumesItsBounceBudget(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        // Chance 1 with a one-bounce budget, no angle bias and no scatter are the settings under
        // which the test expects exactly one clean mirror reflection; 0.65 is checked later as the
        // retained damage multiplier.
        setAttribute(helper, player, PBEventAttributes.RICOCHET_CHANCE.get(), 1.0D);
        setAttribute(helper, player, PBEventAttributes.RICOCHET_BOUNCES.get(), 1.0D);
        setAttribute(helper, player, PBEventAttributes.RICOCHET_ANGLE_BIAS.get(), 0.0D);
        setAttribute(helper, player, PBEventAttributes.RICOCHET_SCATTER.get(), 0.0D);
        setAttribute(helper, player, PBEventAttributes.RICOCHET_DAMAGE_MULT.get(), 0.65D);

        SlowProjectile projectile = projectile(helper, player);
        GunProjectileContextService.attach(projectile, player, itemStack(helper, TEST_GUN));
        // Moving +x from the spawn at relative (2,2,3), the projectile meets the west face of the
        // block at (3,2,3). wallHit puts the hit point 0.5 below that block's centre on x.
        projectile.m_20256_(new Vec3(1.25D, 0.0D, 0.0D));
        BlockHitResult firstHit = wallHit(helper, new BlockPos(3, 2, 3), Blocks.f_50069_, Direction.WEST);

        helper.m_246336_(((PhysicalProjectileBounce) projectile).pointblankevents$tryBounce(firstHit),
                "A configured physical projectile did not bounce from a solid block");
        // Reflecting across a west face negates only x, so (1.25, 0, 0) should become (-1.25, 0,
        // 0): x negative, y and z within EPSILON of zero.
        Vec3 reflected = projectile.m_20184_();
        helper.m_246336_(reflected.f_82479_ < 0.0D && Math.abs(reflected.f_82480_) < EPSILON
                        && Math.abs(reflected.f_82481_) < EPSILON,
                "The physical projectile did not reflect across the hit face");
        // Mirror reflection keeps the vector length, so the speed must still be 1.25.
        helper.m_246336_(Math.abs(reflected.m_82553_() - 1.25D) < EPSILON,
                "The physical projectile changed speed while bouncing");
        // The new velocity must also appear in the trajectory's delta movement, not just on the
        // entity.
        helper.m_246336_(projectile.getTrajectory() != null
                        && projectile.getTrajectory().getDeltaMovement().f_82479_ < 0.0D,
                "The reflected velocity was not installed into Point Blank's trajectory");
        // The same projectile is viewed through the data interface to read the bounce state.
        PhysicalProjectileBounceData data = (PhysicalProjectileBounceData) projectile;
        helper.m_246336_(data.pointblankevents$getRemainingBounces() == 0,
                "The physical projectile did not consume its ricochet budget");
        helper.m_246336_(Math.abs(data.pointblankevents$getActiveBounceDamageMultiplier() - 0.65D) < EPSILON,
                "The physical projectile did not retain its post-bounce damage multiplier");

        // The velocity is reversed to -x and aimed at the east face of a block at (1,2,3), on the
        // other side of the spawn. With the budget now 0, tryBounce must return false.
        projectile.m_20256_(new Vec3(-1.25D, 0.0D, 0.0D));
        BlockHitResult secondHit = wallHit(helper, new BlockPos(1, 2, 3), Blocks.f_50069_, Direction.EAST);
        helper.m_246336_(!((PhysicalProjectileBounce) projectile).pointblankevents$tryBounce(secondHit),
                "A physical projectile bounced after exhausting its ricochet budget");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void slimeStillForcesPhysicalBounceWithoutRicochetStats(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        // Chance and budget are both zero, so any bounce here can only come from the block that
        // was hit.
        setAttribute(helper, player, PBEventAttributes.RICOCHET_CHANCE.get(), 0.0D);
        setAttribute(helper, player, PBEventAttributes.RICOCHET_BOUNCES.get(), 0.0D);

        SlowProjectile projectile = projectile(helper, player);
        GunProjectileContextService.attach(projectile, player, itemStack(helper, TEST_GUN));
        projectile.m_20256_(new Vec3(1.0D, 0.0D, 0.0D));
        BlockHitResult hit = wallHit(helper, new BlockPos(3, 2, 3), Blocks.f_50374_, Direction.WEST);

        helper.m_246336_(((PhysicalProjectileBounce) projectile).pointblankevents$tryBounce(hit),
                "A slime block did not force a physical projectile bounce");
        helper.m_246336_(projectile.m_20184_().f_82479_ < 0.0D,
                "The slime-forced physical bounce did not reflect the projectile");
        // The remaining budget must stay at 0: the forced bounce must neither draw from nor go
        // below an empty budget.
        helper.m_246336_(((PhysicalProjectileBounceData) projectile).pointblankevents$getRemainingBounces() == 0,
                "A slime-forced bounce consumed a ricochet bounce that did not exist");
        helper.m_177412_();
    }

    private static void setAttribute(
            @NotNull GameTestHelper helper,
            @NotNull Player player,
            @NotNull Attribute attribute,
            double value) {
        // If the player lacks the attribute, the check on the next line fails before instance is
        // used.
        AttributeInstance instance = player.m_21051_(attribute);
        helper.m_246336_(instance != null, "The mock player is missing attribute " + attribute.m_22087_());
        instance.m_22100_(value);
    }

    private static @NotNull SlowProjectile projectile(
            @NotNull GameTestHelper helper,
            @NotNull Player player) {
        Item item = ForgeRegistries.ITEMS.getValue(TEST_AMMO);
        helper.m_246336_(item instanceof AmmoItem, "Missing Point Blank test ammo " + TEST_AMMO);
        // Converts the relative spawn cell to absolute coordinates. The +0.5 offsets below centre
        // the projectile in that cell, midway between the walls at x=1 and x=3.
        BlockPos spawn = helper.m_177449_(new BlockPos(2, 2, 3));
        ProjectileLike created = ((AmmoItem) item).createProjectile(
                player,
                spawn.m_123341_() + 0.5D,
                spawn.m_123342_() + 0.5D,
                spawn.m_123343_() + 0.5D);
        helper.m_246336_(created instanceof SlowProjectile,
                "Test ammo did not create Point Blank's physical SlowProjectile");
        // The cast relies on the instanceof check above having passed.
        return (SlowProjectile) created;
    }

    private static @NotNull ItemStack itemStack(
            @NotNull GameTestHelper helper,
            @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // An unregistered id gives no item, and the check reports which id was missing.
        helper.m_246336_(item != null, "Missing Point Blank test item " + id);
        return new ItemStack(item);
    }

    /** Places the block and returns a hit at the centre of the given face. */
    private static @NotNull BlockHitResult wallHit(
            @NotNull GameTestHelper helper,
            @NotNull BlockPos relativePos,
            @NotNull Block block,
            @NotNull Direction face) {
        helper.m_177245_(relativePos, block);
        BlockPos absolutePos = helper.m_177449_(relativePos);
        // Block centre plus half the face normal lands on the centre of that face; for WEST the
        // normal (-1,0,0) scaled by 0.5 gives centre + (-0.5, 0, 0).
        Vec3 location = Vec3.m_82512_(absolutePos).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5D));
        // The last argument marks the hit as not inside the block.
        return new BlockHitResult(location, face, absolutePos, false);
    }
}
