// Stand-in for Minecraft's client joined to the server start in one JVM: client registrations, a client level and
// player mirroring the server's, and console lines that show what the mod draws or writes on the player's screen.
package standin.start;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.vicmatskiv.pointblank.client.ClientEventHandler;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.client.effect.EffectLauncher;
import com.vicmatskiv.pointblank.client.effect.EffectRenderContext;
import com.vicmatskiv.pointblank.client.gui.GunItemOverlay;
import com.vicmatskiv.pointblank.client.render.GunItemRenderer;
import com.vicmatskiv.pointblank.item.GunItem;
import dev.shadowsoffire.attributeslib.api.client.AddAttributeTooltipsEvent;
import dev.shadowsoffire.attributeslib.api.client.GatherSkippedAttributeTooltipsEvent;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClientStart {
    private static final int FULL_BRIGHT = 0xF000F0;
    public final ServerStart server;
    public final Minecraft mc = Minecraft.m_91087_();
    public LocalPlayer player;
    public final Map<String, KeyMapping> keys = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private GunItemRenderer gunRenderer;

    /** Boots the mod on the client dist, the server start with {@code datapack}, and this client on its login. */
    public ClientStart(Path datapack) throws IOException {
        mc.resourceManager = new MultiPackResourceManager("assets", Map.of("mod_resources", ServerStart.modRoot()));
        server = new ServerStart(Dist.CLIENT, datapack, this::login);
        sync();
    }

    /** Client loading (the mod-bus registrations Minecraft's constructor and first reload fire), then login. */
    private void login(ServerStart start) {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        MinecraftForge.EVENT_BUS.addListener(new ClientEventHandler()::onGatherTooltipComponents);
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        modBus.post(keyEvent);
        keys.put(ClientEventHandler.RELOAD_KEY.get().m_90860_(), ClientEventHandler.RELOAD_KEY.get());
        keyEvent.getKeyMappings().forEach(key -> keys.put(key.m_90860_(), key));
        RegisterClientReloadListenersEvent reloadEvent = new RegisterClientReloadListenersEvent();
        modBus.post(reloadEvent);
        modBus.post(new RegisterShadersEvent(mc.resourceManager));
        EntityRenderersEvent.RegisterRenderers rendererEvent = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(rendererEvent);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        rendererEvent.getRenderers().forEach((type, provider) -> renderers.put(type, provider.m_174010_(context)));
        for (PreparableReloadListener listener : reloadEvent.getListeners()) listener.reload(mc.resourceManager);
        gunRenderer = new GunItemRenderer();
        // The login packet: the client's level and player.
        mc.f_91073_ = new ClientLevel(start.level.m_46472_(), start.level.m_9598_());
        player = new LocalPlayer(mc.f_91073_, start.player.m_36316_());
        player.m_20234_(start.player.m_19879_());
        mc.f_91074_ = player;
        mc.f_91073_.m_7967_(player);
    }

    /**
     * Mirrors the server player onto the client player as the server's sync packets would: items, attributes, effects,
     * place.
     */
    public void sync() {
        Inventory from = server.player.m_150109_(), to = player.m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        to.f_35977_ = from.f_35977_;
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES) {
            AttributeInstance source = server.player.m_21051_(attribute), copy = player.m_21051_(attribute);
            if (source == null || copy == null) continue;
            copy.m_22100_(source.m_22115_());
            copy.m_22132_();
            source.m_22122_().forEach(copy::m_22118_);
        }
        player.m_21219_();
        for (MobEffectInstance effect : server.player.m_21220_()) {
            // Only type, duration and amplifier are copied; the vanilla effect packet also carries
            // the ambient, visible and icon flags, which fall back to defaults here.
            player.m_7292_(new MobEffectInstance(effect.m_19544_(), effect.m_19557_(), effect.m_19564_()));
        }
        Vec3 at = server.player.m_20182_();
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, server.player.m_146908_(), server.player.f_19860_);
        mc.f_91073_.m_6106_().m_6253_(server.level.m_46467_());
        // The entities the server tracks to this client (in one JVM, the server's own objects).
        for (Entity entity : server.level.m_143280_(EntityTypeTest.m_156916_(Entity.class), e -> e != server.player)) {
            mc.f_91073_.m_7967_(entity);
        }
    }

    /**
     * Runs one console line: {@code tooltip [tab index]} (the held stack or a creative tab's), {@code hud},
     * {@code inventory [mouseX mouseY]}, {@code key <name> [ticks]}, {@code frame}, {@code tab <id>},
     * {@code hold|release <key code>}, {@code fire [N]} (the client's side of the pull, then the server's), or a server
     * line (a command, {@code tick N} with the client ticking along...). Returns what the player was told (server and
     * client side) and what the client drew or wrote.
     */
    public List<String> run(String line) {
        String[] words = line.strip().split("\\s+");
        List<String> out = new ArrayList<>();
        switch (words[0]) {
            case "tooltip" -> tooltip(words.length > 2 ? tab(words[1]).get(Integer.parseInt(words[2]))
                    : player.m_21205_()).forEach(c -> out.add(c.getString()));
            case "hud" -> hud();
            case "inventory" -> inventory(words.length > 2 ? Integer.parseInt(words[1]) : 0,
                    words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "key" -> key(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "frame" -> frame();
            case "tab" -> tab(words[1]).forEach(s -> out.add(s.m_41613_() + " " + s.m_41786_().getString()));
            case "hold", "release" -> hold(Integer.parseInt(words[1]), words[0].equals("hold"));
            case "fire" -> {
                clientFire();
                out.addAll(server.run(line));
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    out.addAll(server.run("tick 1"));
                    clientTick();
                }
            }
            default -> out.addAll(server.run(line));
        }
        sync();
        player.systemMessages().forEach(message -> out.add(message.getString()));
        player.systemMessages().clear();
        mc.m_91269_().m_110104_().endBatch();
        out.addAll(RenderSystem.RECORDED);
        RenderSystem.RECORDED.clear();
        return out;
    }

    /** One client tick: the client tick events around the mirrored state. */
    public void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        sync();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        server.server.runAllTasks();
    }

    /**
     * A stack's tooltip as Minecraft builds and draws it: name, the item's hover text, the stack's lore, the attribute
     * lines (Apothic's events when that mod is loaded), ItemTooltipEvent, then the screen's GatherComponents.
     */
    public List<FormattedText> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        stack.m_41720_().m_7373_(stack, mc.f_91073_, lines, new TooltipFlag() { });
        ListTag lore = stack.m_41783_() == null ? new ListTag()
                : stack.m_41783_().m_128469_("display").m_128437_("Lore", Tag.TAG_STRING);
        for (int i = 0; i < lore.size(); i++) lines.add(Component.Serializer.m_130701_(lore.m_128778_(i)));
        // Without attributeslib no attribute lines appear at all, unlike vanilla, which lists the
        // stack's modifiers per slot itself.
        if (ModList.get().isLoaded("attributeslib")) {
            Set<UUID> skipped = new HashSet<>();
            MinecraftForge.EVENT_BUS.post(new GatherSkippedAttributeTooltipsEvent(stack, skipped));
            List<Component> attributes = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                stack.m_41638_(slot).forEach((attribute, modifier) -> {
                    if (!skipped.contains(modifier.m_22209_())) {
                        attributes.add(Component.m_237113_(attributeLine(modifier, attribute.m_22087_())));
                    }
                });
            }
            ListIterator<Component> iterator = attributes.listIterator(attributes.size());
            MinecraftForge.EVENT_BUS.post(new AddAttributeTooltipsEvent(stack, iterator));
            lines.addAll(attributes);
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, new TooltipFlag() { }));
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        lines.forEach(line -> elements.add(Either.left(line)));
        RenderTooltipEvent.GatherComponents gather = new RenderTooltipEvent.GatherComponents(stack, elements);
        if (MinecraftForge.EVENT_BUS.post(gather)) return List.of();
        List<FormattedText> shown = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : elements) element.left().ifPresent(shown::add);
        return shown;
    }

    /**
     * Every modifier shows its raw amount; vanilla turns multiply operations into percentages and
     * words the line through attribute.modifier translations.
     */
    private static String attributeLine(AttributeModifier modifier, String attribute) {
        return (modifier.m_22218_() >= 0 ? "+" : "") + ItemStack.f_41584_.format(modifier.m_22218_()) + " "
                + Component.m_237115_(attribute).getString();
    }

    /** One frame of the HUD: RenderGuiEvent.Pre, PointBlank's ammo overlay, effect icons, RenderGuiEvent.Post. */
    public void hud() {
        GuiGraphics graphics = new GuiGraphics();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics))) return;
        ItemStack held = player.m_21205_();
        if (held.m_41720_() instanceof GunItem) GunItemOverlay.renderGunOverlay(graphics, held);
        int x = graphics.m_280182_();
        for (MobEffectInstance effect : player.m_21220_()) {
            // All effects go in one row at y 1; vanilla puts harmful effects in a second row at y
            // 26, counting x per row.
            x -= 25;
            if (!IClientMobEffectExtensions.of(effect).renderGuiIcon(effect, new Gui(), graphics, x, 1, 0, 1.0F)) {
                RenderSystem.record("effect icon " + effect.m_19544_().m_19481_() + " at " + x + ",1");
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    /** One frame of the inventory screen with the mouse at (x, y): its effect panel (icons, labels), then Post. */
    public void inventory(int mouseX, int mouseY) {
        EffectRenderingInventoryScreen<Object> screen = new EffectRenderingInventoryScreen<>(player.f_36095_,
                player.m_150109_(), Component.m_237115_("container.crafting"));
        GuiGraphics graphics = new GuiGraphics();
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY))) return;
        int left = screen.getGuiLeft() + screen.getXSize() + 2;
        // Vanilla draws no panel when fewer than 32 pixels are free beside the screen and shows a
        // hover tooltip in compact mode; neither happens here.
        boolean compact = screen.f_96543_ - left < 120;
        ScreenEvent.RenderInventoryMobEffects panel = new ScreenEvent.RenderInventoryMobEffects(screen, compact, left);
        if (!player.m_21220_().isEmpty() && !MinecraftForge.EVENT_BUS.post(panel)) {
            List<MobEffectInstance> effects = player.m_21220_().stream().filter(ForgeHooksClient::shouldRenderEffect)
                    .sorted().toList();
            int y = screen.getGuiTop();
            int spacing = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
            for (MobEffectInstance effect : effects) {
                IClientMobEffectExtensions client = IClientMobEffectExtensions.of(effect);
                if (!client.renderInventoryIcon(effect, screen, graphics, left, y, 0)) {
                    RenderSystem.record("effect icon " + effect.m_19544_().m_19481_() + " at " + left + "," + y);
                }
                if (!compact && !client.renderInventoryText(effect, screen, graphics, left, y, 0)) {
                    // The name carries no level; vanilla appends the amplifier, as in Speed II.
                    graphics.m_280614_(mc.f_91062_, effect.m_19544_().m_19482_(), left + 28, y + 6, 0xFFFFFF, true);
                    graphics.m_280614_(mc.f_91062_, MobEffectUtil.m_267641_(effect, 1.0F), left + 28, y + 16, 0x7F7F7F,
                            true);
                }
                y += spacing;
            }
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY));
    }

    /** Presses the key mapping {@code name} (or key.*.name), holds it {@code ticks} client ticks, releases it. */
    public void key(String name, int ticks) {
        KeyMapping key = keys.values().stream()
                .filter(k -> k.m_90860_().equals(name) || k.m_90860_().endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key " + name + " in " + keys.keySet()));
        // Only the held state changes; a real key press also counts a click, so consumeClick gives
        // false here.
        key.m_7249_(true);
        for (int i = 0; i < ticks; i++) clientTick();
        key.m_7249_(false);
        clientTick();
    }

    /** The items the creative screen lists on the tab {@code id}, built as the screen builds them. */
    public List<ItemStack> tab(String id) {
        CreativeModeTab tab = ForgeRegistry.<CreativeModeTab>forKey(Registries.f_279569_)
                .getValue(new ResourceLocation(id));
        if (tab == null) throw new IllegalArgumentException("No creative tab " + id);
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(mc.f_91073_.m_246046_(), true,
                mc.f_91073_.m_9598_()));
        return tab.m_260957_();
    }

    /** The held gun's client state, as PointBlank's client keeps it for the selected slot. */
    private GunClientState gunState() {
        ItemStack stack = player.m_21205_();
        return stack.m_41720_() instanceof GunItem
                ? GunClientState.getState(player, stack, player.m_150109_().f_35977_, false) : null;
    }

    /** The trigger pull on PointBlank's client side: the gun's client state fires (effects, hit scan). */
    private void clientFire() {
        GunClientState state = gunState();
        if (state == null) return;
        state.updateState(player, player.m_21205_(), true);
        state.tryFire(player, player.m_21205_(), null);
    }

    /** Holds (or lets go of) the key with this GLFW code, e.g. 340 shift, 341 control, 342 alt. */
    public void hold(int code, boolean down) {
        if (down) InputConstants.DOWN_KEYS.add(code);
        else InputConstants.DOWN_KEYS.remove(code);
    }

    /**
     * One frame of the world: every entity through its registered renderer, the held gun through PointBlank's gun
     * renderer, the gun's fire effects, then RenderLevelStageEvent (AFTER_PARTICLES), each batch drawn at the end.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void frame() {
        PoseStack pose = new PoseStack();
        Camera camera = new Camera();
        float partialTick = mc.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 eye = camera.m_90583_();
        for (Entity entity : mc.f_91073_.m_143280_(EntityTypeTest.m_156916_(Entity.class), e -> e != player)) {
            EntityRenderer renderer = renderers.get(entity.m_6095_());
            if (renderer == null) continue;
            // Drawn at the current position with full brightness; vanilla interpolates position by
            // partialTick and uses the entity's own light.
            Vec3 at = entity.m_20182_();
            pose.m_85836_();
            pose.m_85837_(at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_, at.f_82481_ - eye.f_82481_);
            renderer.m_7392_(entity, entity.m_146908_(), partialTick, pose, buffers, FULL_BRIGHT);
            pose.m_85849_();
        }
        if (player.m_21205_().m_41720_() instanceof GunItem gun) {
            GeoBone body = new GeoBone(null, "gun", 0, 0, 0, 0, 0, 0);
            body.getCubes().add(new float[] {-1, 0, -8, 2, 3, 16});
            gunRenderer.renderByItem(player.m_21205_(), gun, new BakedGeoModel(List.of(body)), pose, buffers,
                    FULL_BRIGHT);
        }
        GunClientState state = gunState();
        for (GunStateListener listener : state == null ? List.<GunStateListener>of() : state.getListeners()) {
            if (!(listener instanceof EffectLauncher launcher)) continue;
            // Each effect launched since the last frame is drawn once, with its texture.
            for (Effect effect : launcher.getActiveEffects()) {
                ResourceLocation texture = effect.getTexture() == null ? new ResourceLocation("pointblank", "none")
                        : effect.getTexture();
                RenderType.CompositeState shards = RenderType.CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false)).m_110691_(false);
                RenderType type = RenderType.m_173215_("pointblank:effect[" + texture + "]",
                        DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, shards);
                effect.render(new EffectRenderContext(pose, buffers.m_6299_(type), FULL_BRIGHT));
            }
            launcher.getActiveEffects().clear();
        }
        buffers.endBatch();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose,
                partialTick, camera));
        buffers.endBatch();
    }

    /** {@code ClientStart [datapack folder]}: reads console lines from standard input until its end. */
    public static void main(String[] args) throws Exception {
        ServerStart.onGameThread("Render thread", () -> console(args));
    }

    private static Void console(String[] args) throws IOException {
        ClientStart start = new ClientStart(args.length > 0 ? Path.of(args[0]) : null);
        System.out.println("Done! Type commands as player " + start.player.m_36316_().getName() + ", `tick N`, or"
                + " tooltip [tab n], hud, inventory [x y], key <name> [ticks], frame, tab <id>, hold|release <code>;"
                + " keys: " + start.keys.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            try {
                // A batch records its first vertices; the console shows its type, size and first vertex.
                start.run(line).forEach(out -> System.out.println(
                        out.replaceAll("^(batch .*?vertices \\([^)]*\\)).*", "$1")));
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        start.server.stop();
        return null;
    }
}
