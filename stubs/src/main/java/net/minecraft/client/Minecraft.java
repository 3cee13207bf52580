// Stand-in for Minecraft's client: the singleton holding the client player, level, font, options and render helpers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** The client's resources (assets); the stand-in client sets it. */
    public ResourceManager resourceManager;
    /** The window: 854x480 at GUI scale 2 unless -Dclient.window=WIDTHxHEIGHT says otherwise. */
    private final Window window = new Window(Integer.parseInt(System.getProperty("client.window", "854x480").split("x")[0]),
            Integer.parseInt(System.getProperty("client.window", "854x480").split("x")[1]), 2);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();

    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Entity m_91288_() {
        return f_91074_;
    }

    public Window m_91268_() {
        return window;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }

    /** How far the clock is into the current 50 ms game tick. */
    public float getPartialTick() {
        return (System.nanoTime() % 50_000_000L) / 50_000_000.0f;
    }
}
