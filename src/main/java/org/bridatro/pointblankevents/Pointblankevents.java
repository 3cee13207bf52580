/*
 * Wires the mod into Forge at construction time. The constructor registers the common and client
 * config specs, sets up networking, and attaches deferred registries and lifecycle listeners to
 * the mod event bus. It also attaches gameplay listeners to the global Forge bus. The common
 * config spec links construction and the reload handler: when that spec's file reloads on a
 * running server, the handler pushes the gameplay config again through PBEventsNetwork. Common
 * setup resolves item attributes and combat rules, then queues the fire-mode pool build.
 */
package org.bridatro.pointblankevents;

import com.mojang.logging.LogUtils;

import net.minecraft.data.PackOutput;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.bridatro.pointblankevents.api.HitRegionRegistry;
import org.bridatro.pointblankevents.client.PBEventsCreativeTab;
import org.bridatro.pointblankevents.client.PointBlankTooltipStyle;
import org.bridatro.pointblankevents.client.texture.ClientTextureLister;
import org.bridatro.pointblankevents.command.VEventsCommand;
import org.bridatro.pointblankevents.compat.ApothicBonusBulletTooltips;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.datagen.PBEventsBuiltinDataProvider;
import org.bridatro.pointblankevents.datagen.PBEventsLanguageProvider;
import org.bridatro.pointblankevents.gametest.CombatTraitGameTests;
import org.bridatro.pointblankevents.gametest.TraitRobustnessGameTests;
import org.bridatro.pointblankevents.loot.PBEventLootFunctions;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventEffects;
import org.bridatro.pointblankevents.register.PBEventEntities;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.bridatro.pointblankevents.register.PBEventSounds;
import org.bridatro.pointblankevents.register.WeaponType;
import org.bridatro.pointblankevents.service.FireRateLimiter;
import org.bridatro.pointblankevents.service.VibrationListenerTracker;
import org.slf4j.Logger;

// Main mod class.
@Mod("pointblankevents")
public class Pointblankevents {
	public static final String MODID = "pointblankevents";
	private static final Logger LOGGER = LogUtils.getLogger();

	public Pointblankevents() {
		// Register the common and client config files.
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PBEventsConfig.SPEC);
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT,
				PBEventsClientConfig.SPEC);
		PBEventsNetwork.register();
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
		// Register deferred entries + common registries
		PBEventAttributes.ATTRIBUTES.register(modEventBus);
		PBEventEntities.ENTITY_TYPES.register(modEventBus);
		PBEventEffects.MOB_EFFECTS.register(modEventBus);
		PBEventSounds.SOUND_EVENTS.register(modEventBus);

		PBEventsCreativeTab.register(modEventBus);
		PBEventLootFunctions.register(modEventBus);

		modEventBus.addListener(this::commonSetup);
		modEventBus.addListener(this::clientSetup);
		modEventBus.addListener(this::configReloaded);
		modEventBus.addListener(this::gatherData);
		modEventBus.addListener(PBEventAttributes::onAttributeModify);
		modEventBus.addListener(PBEventEntities::onCreateAttributes);
		modEventBus.addListener(CombatTraitGameTests::register);
		modEventBus.addListener(TraitRobustnessGameTests::register);
		// The texture reload listener is attached only in a client distribution, so a dedicated
		// server never wires up ClientTextureLister.
		if (FMLEnvironment.dist.isClient()) {
			modEventBus.addListener(ClientTextureLister::onRegisterClientReloadListeners);
		}

		// These listeners go on the global Forge bus, not the mod bus, because command
		// registration, tag updates, level unloads and logouts are game events rather than mod
		// lifecycle events.
		MinecraftForge.EVENT_BUS.addListener(VEventsCommand::onRegisterCommands);
		MinecraftForge.EVENT_BUS.addListener(this::onTagsUpdated);
		MinecraftForge.EVENT_BUS.addListener(
				VibrationListenerTracker::onLevelUnload);
		MinecraftForge.EVENT_BUS.addListener(FireRateLimiter::onLogout);
	}

	/**
	 * Tag reloads can change which items and entities tags cover, so WeaponType re-reads them and
	 * the cached HitRegionRegistry resolutions are dropped so later lookups are recomputed.
	 */
	private void onTagsUpdated(TagsUpdatedEvent event) {
		WeaponType.onTagsUpdated(event);
		HitRegionRegistry.invalidateResolutionCache();
	}

	private void configReloaded(ModConfigEvent.Reloading event) {
		// Reloading fires for every config this mod registers, including the client one; the
		// identity check against the common spec ignores the others.
		if (event.getConfig().getSpec() != PBEventsConfig.SPEC) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// There is no current server when no world is running, and then there is nothing to push
		// to.
		if (server != null) {
			// The send is queued on the server's own thread through execute instead of running on
			// the thread that delivered the reload event; each entry the server yields goes to
			// PBEventsNetwork.sendGameplayConfig.
			server.execute(() -> server.m_6846_().m_11314_()
					.forEach(PBEventsNetwork::sendGameplayConfig));
		}
	}

	private void commonSetup(FMLCommonSetupEvent event) {
		PBEventItemAttributes.resolveAll();
		PBEventCombatRules.resolveAll();
		// Item attributes and combat rules resolve directly in the handler, while the fire-mode
		// pool build goes through enqueueWork and runs later on the main thread instead of the
		// parallel setup thread.
		event.enqueueWork(PBEventFireModes::buildPool);
		LOGGER.info("Point Blank Events Initialized");
	}

	private void gatherData(GatherDataEvent event) {
		PackOutput output = event.getGenerator().getPackOutput();
		// The built-in data provider runs only for server data generation and the language
		// provider only for client generation.
		event.getGenerator().addProvider(event.includeServer(), new PBEventsBuiltinDataProvider(output));
		event.getGenerator().addProvider(event.includeClient(), new PBEventsLanguageProvider(output));
	}

	private void clientSetup(FMLClientSetupEvent event) {
		MinecraftForge.EVENT_BUS.register(new PointBlankTooltipStyle());
		// The Apothic tooltip handler is registered only when the attributeslib mod is loaded.
		if (ModList.get().isLoaded("attributeslib")) {
			MinecraftForge.EVENT_BUS.register(new ApothicBonusBulletTooltips());
		}
	}
}
