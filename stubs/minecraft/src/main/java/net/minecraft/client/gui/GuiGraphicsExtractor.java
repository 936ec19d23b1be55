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
 * Draws nothing: it remembers the texts it was given with their places, the textures it was asked
 * to draw and how many fills, so a screen or the HUD can be printed.
 */
public final class GuiGraphicsExtractor {
    private final int breite;
    private final int hoehe;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Each drawn text as "x,y text". */
    public final List<String> texte = new ArrayList<>();
    /** Each texture drawn, by its id. */
    public final List<String> bilder = new ArrayList<>();
    public int flaechen;
    public String tooltip;

    public GuiGraphicsExtractor(int breite, int hoehe) {
        this.breite = breite;
        this.hoehe = hoehe;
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
        flaechen++;
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int oben, int unten) {
        flaechen++;
    }

    public void outline(int x, int y, int b, int h, int argb) {
        flaechen++;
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
    }

    public void blit(RenderPipeline p, Identifier bild, int x, int y, float u, float v, int b, int h, int texB, int texH) {
        bilder.add(bild.toString());
    }

    public void blit(RenderPipeline p, Identifier bild, int x, int y, float u, float v, int b, int h, int texB, int texH, int farbe) {
        bilder.add(bild.toString());
    }
}
