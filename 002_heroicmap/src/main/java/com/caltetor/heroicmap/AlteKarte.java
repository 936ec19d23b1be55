/*
 * Asks whether an old map folder tree (the parent of the set's folder) should be deleted or kept,
 * and hands the answer to a consumer. The constructor starts a background thread that sums the
 * tree's size with bytes() and posts the formatted result back to the client thread, where each
 * frame reads the volatile field. Delete first reserves the tree with Downloads.INSTANZ.halte,
 * deletes it through Kartenliste.loescheBaum and releases it in the callback; only a successful
 * deletion reports LOESCHEN. Keep reports BEHALTEN, while cancel returns to the previous screen
 * without calling the consumer.
 */
package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;

/**
 * Fragt, ob ein alter Kartenordner gelöscht oder behalten werden soll.
 */
final class AlteKarte extends Screen {

	private static final Logger LOGGER = LogUtils.getLogger();

	private static final int TEXT = 0xFFFFFFFF;
	private static final int GRAU = 0xFFB0B0B0;

	enum Wahl {
		LOESCHEN,
		BEHALTEN
	}

	private final Screen zurueck;
	private final Satz alt;
	/** Mit wem der Ordner geteilt ist; {@code null}, wenn er vom Spieler selbst stammt. */
	private final String geteiltMit;
	private final Component danach;
	private final Consumer<Wahl> wahl;
	private final String server;

	/** Die Baumgröße, wenn die Zählung fertig ist; {@code null} bis dahin. */
	private volatile String groesse;
	private Component hinweis;

	AlteKarte(Screen zurueck, Satz alt, String geteiltMit, Component danach, Consumer<Wahl> wahl) {
		super(Component.translatable("heroicmap.alte.titel"));
		this.zurueck = zurueck;
		this.alt = alt;
		// When Selbst.selbst says the tree is the player's own, the sharing name is dropped, so
		// the shared delete label and the shared notice line are never shown.
		this.geteiltMit = Selbst.selbst(alt.ordner().getParent()) ? null : geteiltMit;
		this.danach = danach;
		this.wahl = wahl;
		// A server of "-" means none; init and extractRenderState then switch to the text variants
		// without a server name.
		this.server = Downloads.INSTANZ.wer();

		// Die Größe des Baums im Hintergrund zählen, nicht auf dem Render-Thread.
		Path wurzel = alt.ordner().getParent();
		// The daemon flag keeps this counting thread from holding the game open if the screen is
		// left mid-count.
		Thread.ofPlatform().daemon().name("Heroic Map Gr\u00f6sse").start(() -> {
			long bytes = bytes(wurzel);
			// Writing groesse through execute puts the write on the client thread; a negative
			// count means the walk failed and shows as "?".
			Minecraft.getInstance().execute(() ->
					groesse = bytes < 0 ? "?" : Downloads.groesse(bytes));
		});
	}

	@Override
	protected void init() {
		boolean keinServer = "-".equals(server);

		Component loeschen = geteiltMit == null
				? Component.translatable("heroicmap.alte.loeschen")
				: Component.translatable("heroicmap.alte.loeschen_geteilt", geteiltMit);
		Component behalten = keinServer
				? Component.translatable("heroicmap.alte.behalten_ohne")
				: Component.translatable("heroicmap.alte.behalten", server);

		int y = height / 2 + 30;
		int b1 = 130;
		int b2 = 140;
		int b3 = 90;
		// The three buttons (130 + 140 + 90 px) plus two 4 px gaps span 368 px, so x = width / 2 -
		// 184 centres the row.
		int x = width / 2 - (b1 + b2 + b3 + 8) / 2;
		addRenderableWidget(Button.builder(loeschen, b -> loesche())
				.bounds(x, y, b1, 20).build());
		addRenderableWidget(Button.builder(behalten, b -> waehle(Wahl.BEHALTEN))
				.bounds(x + b1 + 4, y, b2, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
						b -> onClose())
				.bounds(x + b1 + b2 + 8, y, b3, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
		g.fill(0, 0, width, height, 0xFF101010);

		int breite = Math.min(width - 40, 360);
		int y = height / 2 - 70;

		g.centeredText(font, title, width / 2, y, TEXT);
		y += 20;

		Component herkunft = Component.translatable(
				Selbst.selbst(alt.ordner().getParent())
						? "heroicmap.alte.herkunft.selbst"
						: "heroicmap.alte.herkunft.server");
		// Shows an ellipsis until the background count has delivered.
		String groesseText = groesse == null ? "…" : groesse;
		Component text = "-".equals(server)
				? Component.translatable("heroicmap.alte.text_ohne",
						alt.name(), alt.dimension(), herkunft, alt.massstab(), groesseText)
				: Component.translatable("heroicmap.alte.text",
						server, alt.name(), alt.dimension(), herkunft, alt.massstab(), groesseText);

		y = zeilen(g, text, breite, y, TEXT);

		if (geteiltMit != null) {
			y = zeilen(g, Component.translatable("heroicmap.alte.geteilt", geteiltMit), breite, y, TEXT);
		}

		y = zeilen(g, Component.translatable("heroicmap.alte.hinweis"), breite, y + 6, GRAU);

		zeilen(g, danach, breite, y, GRAU);

		if (hinweis != null) {
			// hinweis is set only by loesche, when the tree is busy or deletion failed, and
			// appears below the buttons.
			g.centeredText(font, hinweis, width / 2, height / 2 + 60, TEXT);
		}

		super.extractRenderState(g, mausX, mausY, delta);
	}

	/**
	 * Wraps the text to breite and draws each line centred, stepping by line height plus 2 px;
	 * returning the next free y lets the calls in extractRenderState chain.
	 */
	private int zeilen(GuiGraphicsExtractor g, Component text, int breite, int y, int farbe) {
		List<FormattedCharSequence> zeilen = font.split(text, breite);
		for (FormattedCharSequence zeile : zeilen) {
			g.centeredText(font, zeile, width / 2, y, farbe);
			y += font.lineHeight + 2;
		}
		return y;
	}

	private void loesche() {
		Path wurzel = alt.ordner().getParent();
		// Ist der Baum gerade belegt, wird nichts gelöscht.
		if (!Downloads.INSTANZ.halte(wurzel)) {
			hinweis = Component.translatable("heroicmap.liste.belegt");
			return;
		}
		// The hold is released in the callback whatever the outcome, so a failed deletion leaves
		// the tree free again and the screen stays open with an error.
		Kartenliste.loescheBaum(wurzel, ok -> {
			Downloads.INSTANZ.gibFrei(wurzel);
			if (ok) {
				waehle(Wahl.LOESCHEN);
			} else {
				hinweis = Component.translatable("heroicmap.liste.fehler");
			}
		});
	}

	private void waehle(Wahl w) {
		// The previous screen is restored before the consumer runs, so a consumer that opens a
		// screen of its own is not overridden.
		minecraft.gui.setScreen(zurueck);
		wahl.accept(w);
	}

	@Override
	public void onClose() {
		// Cancel and Escape end here without calling wahl, so no choice is reported.
		minecraft.gui.setScreen(zurueck);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Die Gesamtgröße eines Baums in Bytes – -1, wenn das Zählen fehlschlägt. */
	static long bytes(Path baum) {
		// A one-element array lets the anonymous visitor add to the sum.
		long[] summe = {0};
		try {
			Files.walkFileTree(baum, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path datei, BasicFileAttributes attribute) {
					// Only regular files add bytes; directories and other entries count as zero.
					if (attribute.isRegularFile()) {
						summe[0] += attribute.size();
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path datei, IOException e) {
					// Ein Eintrag, der nicht lesbar ist, zählt nicht – nicht der ganze Baum.
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			LOGGER.warn("Heroic Map: Gr\u00f6sse von {} nicht gez\u00e4hlt", baum, e);
			// Only a failure of the walk itself returns -1; unreadable single entries were already
			// skipped.
			return -1;
		}
		return summe[0];
	}
}
