/*
 * Keeps a set of server-side combat registries in step with datapack JSON and pushes client-facing
 * catalogs to players. Twelve reload listeners, added through AddReloadListenerEvent, each read
 * one resource directory and hand the resulting id-to-JSON map to one registry's replace method.
 * Trait and gun definition maps are built by PackLayers.fold with a merge callback instead of a
 * plain directory read. reload(server) repeats all twelve reads directly against a ResourceManager
 * and then sends catalogs to every listed player, while onDatapackSync sends the same catalogs to
 * one player or to the whole player list.
 */
package org.bridatro.pointblankevents.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.register.GunDefinitionInheritance;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.PBEventHitRegionProfiles;
import org.bridatro.pointblankevents.register.PBEventPerkPools;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.register.PBEventRibbons;
import org.bridatro.pointblankevents.register.PBEventStackGroups;
import org.bridatro.pointblankevents.register.PBEventTraitFusions;
import org.bridatro.pointblankevents.register.PackLayers;

/**
 * Owns the datapack directories that provide server-authored combat data (traits, bindings, hit regions, resource
 * pools, abilities, heat profiles, ribbons, fusions, perk pools, gun definitions and stack groups) and syncs the
 * resulting catalogs to players.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE)
public enum CombatDataReloadHandler {
    /**
     * No constants are declared, so the enum cannot be instantiated and only carries static
     * members and the Forge event subscriptions.
     */
    ;

    /**
     * Each directory is read in two places, by its listener and by reload, so changing a constant
     * changes both paths together.
     */
    public static final String TRAIT_DIRECTORY = "pointblankevents/combat_traits";
    public static final String BINDING_DIRECTORY = "pointblankevents/combat_bindings";
    public static final String HIT_REGION_DIRECTORY = "pointblankevents/hit_region_profiles";
    public static final String RESOURCE_POOL_DIRECTORY = "pointblankevents/resource_pools";
    public static final String ABILITY_DIRECTORY = "pointblankevents/abilities";
    public static final String FUSION_DIRECTORY = "pointblankevents/fusions";
    public static final String PERK_POOL_DIRECTORY = "pointblankevents/perk_pools";
    public static final String GUN_DEFINITION_DIRECTORY = "pointblankevents/gun_definitions";
    /**
     * Gun definition tags have a directory and listener of their own, separate from the
     * definitions, and go to PBEventGunDefinitions.replaceTags rather than replace.
     */
    public static final String GUN_DEFINITION_TAG_DIRECTORY = "pointblankevents/gun_definition_tags";
    public static final String STACK_GROUP_DIRECTORY = "pointblankevents/stack_groups";
    public static final String HEAT_PROFILE_DIRECTORY = "pointblankevents/heat_profiles";
    public static final String RIBBON_DIRECTORY = "pointblankevents/ribbons";

    /**
     * One instance is shared by every listener, by reload and by both fold helpers; disabling HTML
     * escaping only changes Gson's serialized output, so characters such as < or = are not written
     * as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    @SubscribeEvent
    public static void onAddReloadListeners(@NotNull AddReloadListenerEvent event) {
        // Listeners are added in this order, stack groups first and gun definition tags last;
        // reload replaces the same twelve registries in nearly the same order, except that heat
        // profiles and ribbons come before abilities there.
        event.addListener(new StackGroupReloadListener());
        event.addListener(new TraitReloadListener());
        event.addListener(new BindingReloadListener());
        event.addListener(new HitRegionReloadListener());
        event.addListener(new ResourcePoolReloadListener());
        event.addListener(new AbilityReloadListener());
        event.addListener(new HeatProfileReloadListener());
        event.addListener(new RibbonReloadListener());
        event.addListener(new FusionReloadListener());
        event.addListener(new PerkPoolReloadListener());
        event.addListener(new GunDefinitionReloadListener());
        event.addListener(new GunDefinitionTagReloadListener());
    }

    /**
     * Rebuilds every registry from the ResourceManager returned by m_177941_ without going through
     * the listeners, then pushes the catalogs, so calling code gets fresh data and synced players
     * in one step.
     */
    public static void reload(@NotNull MinecraftServer server) {
        Map<ResourceLocation, JsonElement> stackGroups = new HashMap<>();
        // A new map per directory keeps entries of different catalogs apart; m_278771_ gets the
        // manager, the directory and the shared Gson, and the map it filled is handed to the
        // registry right after.
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), STACK_GROUP_DIRECTORY, GSON, stackGroups);
        PBEventStackGroups.replace(stackGroups);
        // Traits are not read with m_278771_ but folded through foldTraits, the same call the
        // trait listener makes, so both paths yield the same map for the same resources.
        PBEventCombatTraits.replaceTraits(foldTraits(server.m_177941_()));
        Map<ResourceLocation, JsonElement> bindings = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), BINDING_DIRECTORY, GSON, bindings);
        PBEventCombatTraits.replaceBindings(bindings);
        Map<ResourceLocation, JsonElement> hitRegions = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), HIT_REGION_DIRECTORY, GSON, hitRegions);
        PBEventHitRegionProfiles.replace(hitRegions);
        Map<ResourceLocation, JsonElement> pools = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), RESOURCE_POOL_DIRECTORY, GSON, pools);
        PBEventResourcePools.replace(pools);
        Map<ResourceLocation, JsonElement> heatProfiles = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), HEAT_PROFILE_DIRECTORY, GSON, heatProfiles);
        PBEventGunHeat.replaceAssignments(heatProfiles);
        Map<ResourceLocation, JsonElement> ribbons = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), RIBBON_DIRECTORY, GSON, ribbons);
        PBEventRibbons.replaceAssignments(ribbons);
        Map<ResourceLocation, JsonElement> abilities = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), ABILITY_DIRECTORY, GSON, abilities);
        PBEventAbilities.replace(abilities);
        Map<ResourceLocation, JsonElement> fusions = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), FUSION_DIRECTORY, GSON, fusions);
        PBEventTraitFusions.replace(fusions);
        Map<ResourceLocation, JsonElement> perkPools = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), PERK_POOL_DIRECTORY, GSON, perkPools);
        PBEventPerkPools.replace(perkPools);
        // Gun definitions are folded like traits and replaced before their tags, which are read as
        // a plain directory on the next lines.
        PBEventGunDefinitions.replace(foldGunDefinitions(server.m_177941_()));
        Map<ResourceLocation, JsonElement> gunTags = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(server.m_177941_(), GUN_DEFINITION_TAG_DIRECTORY, GSON,
                gunTags);
        PBEventGunDefinitions.replaceTags(gunTags);
        // Catalogs go out only after all twelve replace calls, so each packet built by
        // sendCatalogs reflects the new data; every player returned by m_11314_ of the m_6846_
        // list receives them.
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendCatalogs(player);
    }

    /**
     * Sends the catalogs on datapack sync, using the same sendCatalogs as reload.
     */
    @SubscribeEvent
    public static void onDatapackSync(@NotNull OnDatapackSyncEvent event) {
        // When the event names a player, only that player is sent catalogs and the method returns;
        // otherwise every player in the event's player list is.
        if (event.getPlayer() != null) {
            sendCatalogs(event.getPlayer());
            return;
        }
        for (ServerPlayer player : event.getPlayerList().m_11314_()) sendCatalogs(player);
    }

    /**
     * Sends eight packets per player in a fixed order through PBEventsNetwork; each send reads
     * whatever the registries hold at call time, so it must run after the replace calls it is
     * meant to reflect.
     */
    private static void sendCatalogs(@NotNull ServerPlayer player) {
        PBEventsNetwork.sendCombatTraits(player);
        PBEventsNetwork.sendGameplayConfig(player);
        PBEventsNetwork.sendResourcePoolCatalog(player);
        PBEventsNetwork.sendResourcePools(player);
        PBEventsNetwork.sendAbilityInputCatalog(player);
        PBEventsNetwork.sendGunCatalog(player);
        PBEventsNetwork.sendGunHeatCatalog(player);
        PBEventsNetwork.sendRibbonCatalog(player);
    }

    /**
     * Folds the trait directory through PackLayers with PBEventCombatTraits::mergePackLayer as the
     * combining step; public so the trait listener and reload share one implementation.
     */
    public static @NotNull Map<ResourceLocation, JsonElement> foldTraits(@NotNull ResourceManager manager) {
        return PackLayers.fold(manager, TRAIT_DIRECTORY, GSON, PBEventCombatTraits::mergePackLayer);
    }

    /**
     * Same fold as foldTraits but over the gun definition directory, with
     * GunDefinitionInheritance::mergePackLayer as the combining step.
     */
    public static @NotNull Map<ResourceLocation, JsonElement> foldGunDefinitions(
            @NotNull ResourceManager manager) {
        return PackLayers.fold(manager, GUN_DEFINITION_DIRECTORY, GSON,
                GunDefinitionInheritance::mergePackLayer);
    }

    /**
     * Trait listener: its m_5944_ override builds the map with foldTraits, and its m_5787_ passes
     * that map on to PBEventCombatTraits.replaceTraits.
     */
    private static final class TraitReloadListener extends SimpleJsonResourceReloadListener {
        private TraitReloadListener() {
            super(GSON, TRAIT_DIRECTORY);
        }

        /**
         * Overridden so the map handed on later is the folded result of foldTraits, not a plain
         * read of TRAIT_DIRECTORY; the profiler argument is not used.
         */
        @Override
        protected @NotNull Map<ResourceLocation, JsonElement> m_5944_(
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            return foldTraits(resourceManager);
        }

        /**
         * Not an override; it is reached only through m_5787_ below and swaps in the whole trait
         * map at once.
         */
        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventCombatTraits.replaceTraits(resources);
        }

        /**
         * Forwards unchanged to apply; the same forwarding shape repeats in every listener of this
         * class.
         */
        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Binding listener: keeps the inherited m_5944_ for BINDING_DIRECTORY and stores its map with
     * PBEventCombatTraits.replaceBindings, the same registry that holds traits.
     */
    private static final class BindingReloadListener extends SimpleJsonResourceReloadListener {
        private BindingReloadListener() {
            super(GSON, BINDING_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            // Replaces the bindings as a whole; traits stored by the trait listener are set
            // through replaceTraits instead.
            PBEventCombatTraits.replaceBindings(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Resource pool listener: inherited m_5944_ for RESOURCE_POOL_DIRECTORY, map passed to
     * PBEventResourcePools.replace.
     */
    private static final class ResourcePoolReloadListener extends SimpleJsonResourceReloadListener {
        private ResourcePoolReloadListener() {
            super(GSON, RESOURCE_POOL_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventResourcePools.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Heat profile listener: its map goes to PBEventGunHeat.replaceAssignments rather than a
     * replace method, matching the call reload makes for the same directory.
     */
    private static final class HeatProfileReloadListener extends SimpleJsonResourceReloadListener {
        private HeatProfileReloadListener() {
            super(GSON, HEAT_PROFILE_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventGunHeat.replaceAssignments(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Ribbon listener: inherited m_5944_ for RIBBON_DIRECTORY, map passed to
     * PBEventRibbons.replaceAssignments.
     */
    private static final class RibbonReloadListener extends SimpleJsonResourceReloadListener {
        private RibbonReloadListener() {
            super(GSON, RIBBON_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventRibbons.replaceAssignments(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Ability listener: inherited m_5944_ for ABILITY_DIRECTORY, map passed to
     * PBEventAbilities.replace.
     */
    private static final class AbilityReloadListener extends SimpleJsonResourceReloadListener {
        private AbilityReloadListener() {
            super(GSON, ABILITY_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventAbilities.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Fusion listener: inherited m_5944_ for FUSION_DIRECTORY, map passed to
     * PBEventTraitFusions.replace.
     */
    private static final class FusionReloadListener extends SimpleJsonResourceReloadListener {
        private FusionReloadListener() {
            super(GSON, FUSION_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventTraitFusions.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Perk pool listener: inherited m_5944_ for PERK_POOL_DIRECTORY, map passed to
     * PBEventPerkPools.replace.
     */
    private static final class PerkPoolReloadListener extends SimpleJsonResourceReloadListener {
        private PerkPoolReloadListener() {
            super(GSON, PERK_POOL_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventPerkPools.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Gun definition listener: like the trait listener it overrides m_5944_, here with
     * foldGunDefinitions, before PBEventGunDefinitions.replace stores the result.
     */
    private static final class GunDefinitionReloadListener extends SimpleJsonResourceReloadListener {
        private GunDefinitionReloadListener() {
            super(GSON, GUN_DEFINITION_DIRECTORY);
        }

        /**
         * Returns the folded map so the merge done by GunDefinitionInheritance::mergePackLayer is
         * already applied when apply receives it.
         */
        @Override
        protected @NotNull Map<ResourceLocation, JsonElement> m_5944_(
                @NotNull ResourceManager resourceManager, @NotNull ProfilerFiller profiler) {
            return foldGunDefinitions(resourceManager);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventGunDefinitions.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Gun definition tag listener: inherited m_5944_ for GUN_DEFINITION_TAG_DIRECTORY, map passed
     * to PBEventGunDefinitions.replaceTags.
     */
    private static final class GunDefinitionTagReloadListener extends SimpleJsonResourceReloadListener {
        private GunDefinitionTagReloadListener() {
            super(GSON, GUN_DEFINITION_TAG_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventGunDefinitions.replaceTags(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Stack group listener: registered first in onAddReloadListeners and replaced first in reload;
     * map passed to PBEventStackGroups.replace.
     */
    private static final class StackGroupReloadListener extends SimpleJsonResourceReloadListener {
        private StackGroupReloadListener() {
            super(GSON, STACK_GROUP_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventStackGroups.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

    /**
     * Hit region listener: inherited m_5944_ for HIT_REGION_DIRECTORY, map passed to
     * PBEventHitRegionProfiles.replace.
     */
    private static final class HitRegionReloadListener extends SimpleJsonResourceReloadListener {
        private HitRegionReloadListener() {
            super(GSON, HIT_REGION_DIRECTORY);
        }

        protected void apply(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager resourceManager,
                @NotNull ProfilerFiller profiler) {
            PBEventHitRegionProfiles.replace(resources);
        }

        @Override
        protected void m_5787_(
                @NotNull Map<ResourceLocation, JsonElement> resources,
                @NotNull ResourceManager manager,
                @NotNull ProfilerFiller filler) {
            apply(resources, manager, filler);
        }
    }

}
