// Stand-in for Minecraft's SimpleTexture: loads a PNG from the resource manager into an in-memory image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager manager) throws IOException {
        // The image is kept in memory only; Minecraft's SimpleTexture uploads it to a GPU texture
        // and also reads the blur and clamp settings from the texture's metadata.
        image = m_6335_(manager).m_118158_();
    }

    protected TextureImage m_6335_(ResourceManager manager) {
        return TextureImage.m_118155_(manager, location);
    }

    @Override
    public String toString() {
        return location + (image == null ? " (not loaded)" : " " + image.m_84982_() + "x" + image.m_85084_());
    }

    public static class TextureImage {
        private final NativeImage image;
        private final IOException exception;

        private TextureImage(NativeImage image, IOException exception) {
            this.image = image;
            this.exception = exception;
        }

        /** Reads the PNG from the resources; a failure is kept and thrown by the getter. */
        public static TextureImage m_118155_(ResourceManager manager, ResourceLocation location) {
            try {
                Resource resource = manager == null ? null : manager.m_213713_(location).orElse(null);
                if (resource == null) {
                    throw new FileNotFoundException(location.toString());
                }
                try (InputStream in = resource.m_215507_()) {
                    return new TextureImage(NativeImage.read(in), null);
                }
            } catch (IOException e) {
                return new TextureImage(null, e);
            }
        }

        public NativeImage m_118158_() throws IOException {
            if (exception != null) {
                throw exception;
            }
            return image;
        }
    }
}
