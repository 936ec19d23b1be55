/* Stand-in for Minecraft's GuiGraphicsExtractor: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Paints fills, gradients, outlines and the pixels of dynamic textures into an ARGB canvas of the
 * GUI's size (through the pose and the scissor; a rotated box paints its bounding box), and
 * remembers the texts it was given with their places and the textures it was asked to draw, so a
 * screen or the HUD can be printed and looked at. Text itself is not painted.
 */
public final class GuiGraphicsExtractor {
    private final int breite;
    private final int hoehe;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Each drawn text as "x,y text". */
    public final List<String> texte = new ArrayList<>();
    /** Each texture drawn, by its id. */
    public final List<String> bilder = new ArrayList<>();
    public String tooltip;
    /** The canvas, ARGB, a row after the other. */
    private final int[] leinwand;
    private int[] schere;

    public GuiGraphicsExtractor(int breite, int hoehe) {
        this.breite = breite;
        this.hoehe = hoehe;
        this.leinwand = new int[breite * hoehe];
    }

    /** For the runner and tests: the painted colour at a GUI point, 0 where nothing was painted. */
    public int pixel(int x, int y) {
        return x < 0 || y < 0 || x >= breite || y >= hoehe ? 0 : leinwand[y * breite + x];
    }

    /** For the runner: the canvas as an image. */
    public java.awt.image.BufferedImage alsBild() {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(breite, hoehe, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, breite, hoehe, leinwand, 0, breite);
        return b;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] k = kasten(x0, y0, x1, y1);
        schere = new int[] {k[0], k[1], k[2], k[3]};
    }

    public void disableScissor() {
        schere = null;
    }

    /** The box on the canvas that the pose makes of the GUI box, cut to the canvas and the scissor. */
    private int[] kasten(float x0, float y0, float x1, float y1) {
        float ax = Float.MAX_VALUE, ay = Float.MAX_VALUE, bx = -Float.MAX_VALUE, by = -Float.MAX_VALUE;
        for (float[] e : new float[][] {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}}) {
            Vector2f p = pose.transformPosition(new Vector2f(e[0], e[1]));
            ax = Math.min(ax, p.x);
            ay = Math.min(ay, p.y);
            bx = Math.max(bx, p.x);
            by = Math.max(by, p.y);
        }
        int[] k = {Math.max(0, Math.round(ax)), Math.max(0, Math.round(ay)), Math.min(breite, Math.round(bx)), Math.min(hoehe, Math.round(by))};
        if (schere != null) {
            k = new int[] {Math.max(k[0], schere[0]), Math.max(k[1], schere[1]), Math.min(k[2], schere[2]), Math.min(k[3], schere[3])};
        }
        return k;
    }

    /** Paints a colour over the pixel with its alpha. */
    private void male(int x, int y, int argb) {
        int a = argb >>> 24;
        if (a == 0) return;
        int i = y * breite + x;
        int unten = leinwand[i];
        int au = unten >>> 24;
        int aus = a + au * (255 - a) / 255;
        int f = 0;
        for (int s = 0; s < 24; s += 8) {
            int c = (((argb >> s) & 0xFF) * a + ((unten >> s) & 0xFF) * au * (255 - a) / 255) / Math.max(1, aus);
            f |= c << s;
        }
        leinwand[i] = aus << 24 | f;
    }

    public int guiWidth() {
        return breite;
    }

    public int guiHeight() {
        return hoehe;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        fillGradient(x0, y0, x1, y1, argb, argb);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int oben, int unten) {
        int[] k = kasten(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        for (int y = k[1]; y < k[3]; y++) {
            float t = k[3] - k[1] <= 1 ? 0 : (y - k[1]) / (float) (k[3] - k[1] - 1);
            int f = 0;
            for (int s = 0; s < 32; s += 8) f |= Math.round(((oben >>> s) & 0xFF) * (1 - t) + ((unten >>> s) & 0xFF) * t) << s;
            for (int x = k[0]; x < k[2]; x++) male(x, y, f);
        }
    }

    public void outline(int x, int y, int b, int h, int argb) {
        fill(x, y, x + b, y + 1, argb);
        fill(x, y + h - 1, x + b, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + b - 1, y + 1, x + b, y + h - 1, argb);
    }

    /** Paints the part u0..u1, v0..v1 (shares of the texture) of a dynamic texture into the box. */
    private void male(Identifier bild, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, int farbe) {
        if (!(net.minecraft.client.Minecraft.getInstance().getTextureManager().getTexture(bild)
                instanceof net.minecraft.client.renderer.texture.DynamicTexture t) || t.getPixels() == null) return;
        var b = t.getPixels();
        int[] k = kasten(x0, y0, x1, y1);
        org.joml.Matrix3x2f zurueck = new org.joml.Matrix3x2f(pose).invert();
        for (int y = k[1]; y < k[3]; y++) {
            for (int x = k[0]; x < k[2]; x++) {
                Vector2f p = zurueck.transformPosition(new Vector2f(x + 0.5f, y + 0.5f));
                float u = u0 + (p.x - x0) / (x1 - x0) * (u1 - u0);
                float v = v0 + (p.y - y0) / (y1 - y0) * (v1 - v0);
                int px = Math.clamp((int) Math.floor(u * b.getWidth()), 0, b.getWidth() - 1);
                int py = Math.clamp((int) Math.floor(v * b.getHeight()), 0, b.getHeight() - 1);
                int c = b.getPixel(px, py);
                male(x, y, (((c >>> 24) * (farbe >>> 24) / 255) << 24) | (c & 0xFFFFFF));
            }
        }
    }

    private void merke(String text, int x, int y) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        if (!text.isEmpty()) texte.add(Math.round(p.x) + "," + Math.round(p.y) + " " + text);
    }

    public void text(Font font, Component text, int x, int y, int farbe) {
        merke(text.getString(), x, y);
    }

    public void text(Font font, Component text, int x, int y, int farbe, boolean schatten) {
        merke(text.getString(), x, y);
    }

    public void text(Font font, String text, int x, int y, int farbe, boolean schatten) {
        merke(text, x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int farbe, boolean schatten) {
        merke(text.text(), x, y);
    }

    public void centeredText(Font font, Component text, int x, int y, int farbe) {
        merke(text.getString(), x - font.width(text) / 2, y);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int farbe) {
        merke(text.text(), x - font.width(text.text()) / 2, y);
    }

    public void centeredText(Font font, String text, int x, int y, int farbe) {
        merke(text, x - font.width(text) / 2, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = text.getString();
    }

    public void innerBlit(RenderPipeline p, Identifier bild, int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int farbe) {
        bilder.add(bild.toString());
        male(bild, x0, x1, y0, y1, u0, u1, v0, v1, farbe);
    }

    public void blit(RenderPipeline p, Identifier bild, int x, int y, float u, float v, int b, int h, int texB, int texH) {
        bilder.add(bild.toString());
        male(bild, x, x + b, y, y + h, u / texB, (u + b) / texB, v / texH, (v + h) / texH, 0xFFFFFFFF);
    }
}
