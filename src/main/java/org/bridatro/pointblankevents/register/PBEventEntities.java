/*
 * Registers two entity types, a small pickup orb and a larger test dummy, in the
 * "pointblankevents" namespace through a deferred register, and gives the dummy type its attribute
 * set. Each builder sits inside a supplier, so a type is built only when the deferred register
 * runs its registrations. onCreateAttributes reads TEST_DUMMY through get(), so it relies on that
 * registration having already happened.
 */
package org.bridatro.pointblankevents.register;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.dummy.TestDummy;
import org.bridatro.pointblankevents.pickup.PickupOrb;

/**
 * With no constants this enum can never be instantiated and serves only as a holder for static
 * members.
 */
public enum PBEventEntities {
    ;

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "pointblankevents");

    public static final RegistryObject<EntityType<PickupOrb>> PICKUP_ORB = ENTITY_TYPES.register(
            "pickup_orb",
            () -> EntityType.Builder.<PickupOrb>m_20704_(PickupOrb::new, MobCategory.MISC)
                    .m_20699_(0.35f, 0.35f)
                    .m_20702_(6).m_20717_(1)
                    .m_20719_().m_20698_()
                    .m_20712_("pickup_orb"));

    public static final RegistryObject<EntityType<TestDummy>> TEST_DUMMY = ENTITY_TYPES.register(
            "test_dummy",
            () -> EntityType.Builder.<TestDummy>m_20704_(TestDummy::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(12).m_20717_(10)
                    .m_20719_()
                    .m_20712_("test_dummy"));

    /**
     * Gives the event the attribute set from TestDummy.createAttributes() for the dummy type; the
     * pickup orb gets no entry here.
     */
    public static void onCreateAttributes(@NotNull EntityAttributeCreationEvent event) {
        event.put(TEST_DUMMY.get(), TestDummy.createAttributes().m_22265_());
    }
}
