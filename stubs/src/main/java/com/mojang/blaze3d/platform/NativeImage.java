// Stand-in for Minecraft's NativeImage: an RGBA image held in memory as ABGR ints, read from PNG with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage {
    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(Format format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        // Pixels live in a plain int array here, whereas Minecraft's NativeImage allocates native
        // memory that has to be closed to be freed.
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG stream into an RGBA image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(Format.RGBA, source.getWidth(), source.getHeight());
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                image.m_84988_(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        }
        return image;
    }

    public Format m_85102_() {
        return format;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    public enum Format {
        RGBA
    }
}
