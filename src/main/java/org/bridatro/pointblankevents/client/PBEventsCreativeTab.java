/*
 * Builds two creative tabs through a deferred register. The main tab gets one demo gun per
 * WeaponType, each carrying rolled attribute modifiers. The guns tab lists the GunCatalog.client()
 * stacks and sits after the main tab. To build a demo weapon, findRepresentativeGun picks a
 * registered gun for the type, ATTRIBUTE_BUNDLES is shuffled with a seed derived from the type id,
 * the first bundles' stats become main-hand additive modifiers, and the magazine is filled. The
 * Random seed depends only on DEMO_SEED and the type id, so a given type gets the same rolls each
 * time it is built. register must be called on an event bus before either tab exists.
 */
package org.bridatro.pointblankevents.client;

import com.vicmatskiv.pointblank.Enableable;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.WeaponType;
import org.bridatro.pointblankevents.service.GunCatalog;

/**
 * Registers the creative tabs holding attributed demo weapons and the Point Blank gun catalog.
 */
public enum PBEventsCreativeTab {
    /**
     * With no constants, the enum only holds static members and cannot be instantiated.
     */
    ;

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "pointblankevents");

    /**
     * Tab contents come from addDemoWeapons, so a type without a matching gun simply adds nothing.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.pointblankevents"))
                    .m_257737_(PBEventsCreativeTab::createIcon)
                    .m_257501_((parameters, output) -> addDemoWeapons(output))
                    .m_257652_()
    );

    /**
     * withTabsBefore places this tab after MAIN, and the icon falls back to a demo weapon when the
     * catalog is empty.
     */
    public static final RegistryObject<CreativeModeTab> GUNS = CREATIVE_TABS.register("guns",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.pointblankevents.guns"))
                    .m_257737_(PBEventsCreativeTab::createGunIcon)
                    .withTabsBefore(MAIN.getKey())
                    .m_257501_((parameters, output) -> GunCatalog.client()
                            .forEach(gun -> output.m_246342_(gun.m_41777_())))
                    .m_257652_()
    );

    /**
     * Attaches CREATIVE_TABS to the given bus; until this runs, neither MAIN nor GUNS is
     * registered.
     */
    public static void register(@NotNull IEventBus eventBus) {
        CREATIVE_TABS.register(eventBus);
    }

    private static void addDemoWeapons(CreativeModeTab.@NotNull Output output) {
        for (WeaponType type : WeaponType.values()) {
            ItemStack stack = createDemoWeapon(type);
            // Skips the stack createDemoWeapon returns when no gun matches the type.
            if (!stack.m_41619_()) {
                output.m_246342_(stack);
            }
        }
    }

    private static @NotNull ItemStack createGunIcon() {
        List<ItemStack> guns = GunCatalog.client();
        return guns.isEmpty() ? createIcon() : guns.get(0).m_41777_();
    }

    private static @NotNull ItemStack createIcon() {
        WeaponType[] types = WeaponType.values();
        if (types.length == 0) {
            return ItemStack.f_41583_;
        }

        // Picks a starting type from wall-clock seconds, then tries each type once in wrap-around
        // order. With 4 types at 10 000 ms, start is 10 % 4 = 2, so types 2, 3, 0 and 1 are tried
        // and the first that yields a gun is returned.
        int start = (int) ((System.currentTimeMillis() / ICON_CYCLE_MILLIS) % types.length);
        for (int i = 0; i < types.length; i++) {
            ItemStack stack = createDemoWeapon(types[(start + i) % types.length]);
            if (!stack.m_41619_()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    private static @NotNull ItemStack createDemoWeapon(@NotNull WeaponType type) {
        GunItem gun = findRepresentativeGun(type);
        if (gun == null) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = new ItemStack(gun);
        stack.m_41714_(Component.m_237110_("item.pointblankevents.attributed_demo",
                stack.m_41786_()));

        // XOR with the type id hash gives each type its own shuffle and rolls, yet keeps them
        // repeatable across calls.
        Random random = new Random(DEMO_SEED ^ type.id().hashCode());
        // ATTRIBUTE_BUNDLES is built with List.of, which is immutable, so it is copied before
        // Collections.shuffle reorders it.
        List<List<GunStat>> bundles = new ArrayList<>(ATTRIBUTE_BUNDLES);
        Collections.shuffle(bundles, random);

        // Takes the first five of the 18 shuffled bundles; the min guards against a list shorter
        // than BUNDLES_PER_WEAPON.
        int bundlesToApply = Math.min(BUNDLES_PER_WEAPON, bundles.size());
        for (int i = 0; i < bundlesToApply; i++) {
            for (GunStat stat : bundles.get(i)) {
                // The same Random keeps going here, so the value rolls come after the draws the
                // shuffle used; reordering these steps changes every demo roll.
                addDemoModifier(stack, type, stat, random);
            }
        }

        FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
        int maxAmmoCapacity = gun.getMaxAmmoCapacity(stack, fireMode);
        // Fills the magazine only for a positive capacity below Integer.MAX_VALUE; any other
        // capacity leaves ammo untouched.
        if (maxAmmoCapacity > 0 && maxAmmoCapacity < Integer.MAX_VALUE) {
            GunItem.setAmmo(stack, fireMode, maxAmmoCapacity);
        }
        return stack;
    }

    private static void addDemoModifier(@NotNull ItemStack stack,
                                        @NotNull WeaponType type,
                                        @NotNull GunStat stat,
                                        @NotNull Random random) {
        Attribute attribute = PBEventAttributes.scoped(type, stat);
        // A type and stat pair without a scoped attribute is skipped rather than failing the whole
        // weapon.
        if (attribute == null) {
            return;
        }

        String name = "pointblankevents.demo." + type.id() + "." + stat.id();
        // A name-based UUID built from the type and stat ids gives the same modifier id on every
        // build of that weapon.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        stack.m_41643_(attribute, new AttributeModifier(
                id,
                name,
                randomValue(stat, random),
                AttributeModifier.Operation.ADDITION
        ), EquipmentSlot.MAINHAND);
    }

    private static double randomValue(@NotNull GunStat stat, @NotNull Random random) {
        return switch (stat) {
            // whole(random, 1, 5) calls nextInt(5), which returns 0 to 4, so DAMAGE_FLAT adds 1 to
            // 5 inclusive.
            case DAMAGE_FLAT -> whole(random, 1, 5);
            case BONUS_BULLETS, PIERCING, RICOCHET_BOUNCES, ORDNANCE_BOUNCES -> whole(random, 1, 3);
            case CLUSTER_COUNT -> whole(random, 1, 4);
            case CHAIN_TARGETS -> whole(random, 1, 4);
            case GUN_LOOTING -> whole(random, 1, 3);
            case CHAIN_RANGE -> rounded(random, 2.0D, 8.0D);
            case CRIT_DAMAGE -> rounded(random, 0.25D, 1.0D);
            // Chances roll between 0.15 and 0.5; for example, nextDouble 0.4 gives 0.15 + 0.4 ×
            // 0.35 = 0.29.
            case BONUS_BULLET_CHANCE, PIERCING_CHANCE, FREE_SHOT_CHANCE, CRIT_CHANCE,
                    RICOCHET_CHANCE, WALLBANG_CHANCE -> rounded(random, 0.15D, 0.5D);
            case GUN_LIFESTEAL -> rounded(random, 0.05D, 0.2D);
            case AMMO_EFFICIENCY -> rounded(random, 0.2D, 0.5D);
            case ARMOR_PENETRATION -> rounded(random, 0.1D, 0.4D);
            case RICOCHET_ANGLE_BIAS -> rounded(random, 0.2D, 0.7D);
            // Remaining stats roll a positive value when higherIsBetter, and otherwise a value
            // between -0.1 and -0.35, so the change goes in the direction higherIsBetter marks as
            // better.
            default -> stat.higherIsBetter()
                    ? rounded(random, 0.15D, 0.6D)
                    : -rounded(random, 0.1D, 0.35D);
        };
    }

    private static int whole(@NotNull Random random, int minimum, int maximum) {
        // Both bounds are inclusive; minimum must not exceed maximum, because nextInt rejects a
        // bound of zero or less.
        return minimum + random.nextInt((maximum - minimum) + 1);
    }

    private static double rounded(@NotNull Random random, double minimum, double maximum) {
        // Rounds to two decimals: with 0.2 to 0.5 and nextDouble 0.333, 0.2 + 0.0999 = 0.2999,
        // which becomes 29.99, then 30, then 0.3.
        return Math.round((minimum + random.nextDouble() * (maximum - minimum)) * 100.0D) / 100.0D;
    }

    private static GunItem findRepresentativeGun(@NotNull WeaponType type) {
        GunItem fallback = null;
        for (Item item : BuiltInRegistries.f_257033_) {
            // Skips items that are not guns and guns whose Enableable reports them disabled.
            if (!(item instanceof GunItem gun) ||
                    (item instanceof Enableable enableable && !enableable.isEnabled())) {
                continue;
            }

            ItemStack sample = new ItemStack(item);
            if (!sample.m_204117_(type.tag())) {
                continue;
            }

            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            // A gun in the pointblank namespace wins at once; otherwise the last matching gun from
            // another namespace is returned, or null when none match.
            if ("pointblank".equals(id.m_135827_())) {
                return gun;
            }

            fallback = gun;
        }
        return fallback;
    }

    /**
     * A fixed seed makes the demo rolls repeat across sessions.
     */
    private static final long DEMO_SEED = 5_783_261_108_329_403_475L;
    /**
     * Length of one step in the main tab's icon rotation.
     */
    private static final long ICON_CYCLE_MILLIS = 1_000L;
    private static final int BUNDLES_PER_WEAPON = 5;

    /**
     * The stats in a bundle are always applied together, so picking a bundle picks all of its
     * stats.
     */
    private static final List<List<GunStat>> ATTRIBUTE_BUNDLES = List.of(
            List.of(GunStat.DAMAGE_MULT, GunStat.DAMAGE_FLAT),
            List.of(GunStat.FIRERATE_MULT, GunStat.RELOAD_SPEED),
            List.of(GunStat.ADS_SPEED, GunStat.DRAW_SPEED),
            List.of(GunStat.MAG_SIZE_MULT, GunStat.RANGE_MULT),
            List.of(GunStat.INACCURACY_MULT, GunStat.RECOIL_REDUCTION),
            List.of(GunStat.RECOIL_CLIMB, GunStat.RECOIL_DRIFT, GunStat.RECOIL_MAX_PITCH),
            List.of(GunStat.BONUS_BULLETS, GunStat.BONUS_BULLET_CHANCE),
            List.of(GunStat.PIERCING, GunStat.PIERCING_CHANCE),
            List.of(GunStat.GUN_LIFESTEAL),
            List.of(GunStat.FREE_SHOT_CHANCE),
            List.of(GunStat.AMMO_EFFICIENCY),
            List.of(GunStat.GUN_LOOTING),
            List.of(GunStat.ARMOR_PENETRATION),
            List.of(GunStat.CRIT_CHANCE, GunStat.CRIT_DAMAGE),
            List.of(GunStat.RICOCHET_CHANCE, GunStat.RICOCHET_BOUNCES,
                    GunStat.RICOCHET_DAMAGE_MULT, GunStat.RICOCHET_ANGLE_BIAS),
            List.of(GunStat.CHAIN_TARGETS, GunStat.CHAIN_RANGE),
            List.of(GunStat.WALLBANG_CHANCE),
            List.of(GunStat.PREPARE_FIRE_DURATION_MULT, GunStat.COMPLETE_FIRE_DURATION_MULT,
                    GunStat.BOBBING_MULT)
    );
}
