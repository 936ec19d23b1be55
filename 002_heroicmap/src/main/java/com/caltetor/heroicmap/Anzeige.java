/*
 * A single-column screen of minimap display settings: a death-point preview with its cap slider, a
 * veil preview with an effects symbol and height slider, a collapsible technical section, and
 * buttons to the layers menu and done. init lays widgets out top-down from oben() and records the
 * group headings and the veil preview position, which extractRenderState draws on top of the
 * widgets each frame. While the Waehler, shared with the MinimapKlick, is open, it takes every key
 * and click and the widgets lose the mouse position. Widgets write straight into Minimap.INSTANZ;
 * removed() saves the settings, caps stored death points and reloads the world folder, after a
 * storage switch when the storage mode changed.
 */
package com.caltetor.heroicmap;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Die Anzeige-Einstellungen der Minimap: Todespunkte, Schleier und Technik, in einer Spalte.
 */
final class Anzeige extends Screen {

	private static final int TEXT = 0xFFFFFFFF;
	private static final int UEBERSCHRIFT = 0xFFFFFFA0;

	private final Screen zurueck;
	private final Waehler waehler = new Waehler();
	/** Das Klickwerk, siehe {@link MinimapKlick}. */
	private final MinimapKlick klick = new MinimapKlick(waehler);

	/**
	 * Die Ablage beim Öffnen: ändert die Anzeige sie, wird beim Schließen
	 * {@link Downloads#ablageGewechselt} aufgerufen.
	 */
	private Downloads.Ablage ablage = Minimap.INSTANZ.ablage();

	/** Die Höhe einer Gruppenüberschrift. */
	private static final int GRUPPE = 12;
	/**
	 * Cleared at the start of every init, because rebuildWidgets runs init again and headings
	 * would otherwise pile up.
	 */
	private final List<Gruppe> gruppen = new ArrayList<>();

	/** Die Breite der Vorschaubilder. */
	static final int BILD = 56;

	/**
	 * Height of one preview row; the previews themselves take ZEILE - 2 px.
	 */
	static final int ZEILE = 30;
	/** Die Höhe der Spalte. */
	private static final int HOEHE = 204;
	/** Der Grund unter der Vorschau. */
	private static final int GRUND = 0x80000000;

	/** Die Lage der Schleiervorschau, wie {@link #init} sie legte. */
	private int[] region;

	/** Der Auswahlwähler. */
	Waehler waehler() {
		return waehler;
	}

	Anzeige(Screen zurueck) {
		super(Component.translatable("heroicmap.anzeige.titel"));
		this.zurueck = zurueck;
	}

	@Override
	protected void init() {
		Minimap m = Minimap.INSTANZ;
		// spalte gives the column's left edge and width for this window size.
		int[] s = Einstellungen.spalte(width, height);
		int x = s[0];
		int breite = s[1];
		int y = oben();
		// Two bottom buttons of this width with a 4 px gap fill the column, e.g. width 200 gives
		// 98 px each.
		int halb = (breite - 4) / 2;

		// Wegpunkte: das Bild und der Regler der Todespunkte.
		gruppen.clear();
		gruppen.add(new Gruppe(Component.translatable("heroicmap.anzeige.gruppe.wegpunkte"), y));
		y += GRUPPE;
		addRenderableWidget(new TodBild(x, y));
		// Placed after the preview and a 4 px gap, 4 px down in the row.
		addRenderableWidget(new TodRegler(x + BILD + 4, y + 4, breite - BILD - 4));
		y += ZEILE;

		// Welt: Schleiervorschau, Effekte-Symbol und Schleierregler.
		gruppen.add(new Gruppe(Component.translatable("heroicmap.anzeige.gruppe.welt"), y));
		y += GRUPPE;
		// The veil preview is no widget; its top-left is kept here for extractRenderState.
		region = new int[] {x, y};
		Einstellungen.Symbol effekte = new Einstellungen.Symbol(Einstellungen.Symbol.EFFEKTE);
		effekte.setPosition(x + BILD + 4, y + 4);
		addRenderableWidget(effekte);
		// The slider starts 84 px in, leaving room for the effects symbol placed after the
		// preview.
		int regler = BILD + 28;
		addRenderableWidget(new SchleierRegler(x + regler, y + 4, breite - regler));
		y += ZEILE;

		// Klappknopf der Technik-Einstellungen.
		addRenderableWidget(Button.builder(
				Component.translatable(m.technikOffen()
						? "heroicmap.anzeige.gruppe.technik.auf"
						: "heroicmap.anzeige.gruppe.technik.zu"),
				b -> {
					m.setzeTechnikOffen(!m.technikOffen());
					// Running init again makes the technical rows appear or vanish and moves
					// everything below them.
					rebuildWidgets();
				}).bounds(x, y, breite, 20).build());
		y += 24;

		if (m.technikOffen()) {
			addRenderableWidget(CycleButton.builder((Minimap.BeiF3 f) ->
							Component.translatable("heroicmap.menue.bei_f3."
									+ f.name().toLowerCase(Locale.ROOT)), m.beiF3())
					.withValues(Minimap.BeiF3.values())
					.withTooltip(f -> Tooltip.create(
							Component.translatable("heroicmap.menue.bei_f3.beschreibung")))
					.create(x, y, breite, 20, Component.translatable("heroicmap.menue.bei_f3"),
							(b, f) -> m.setzeBeiF3(f)));
			y += 24;

			addRenderableWidget(CycleButton.builder((Downloads.Ablage a) ->
							Component.translatable("heroicmap.menue.ablage."
									+ a.name().toLowerCase(Locale.ROOT)), m.ablage())
					.withValues(Downloads.Ablage.values())
					.create(x, y, breite, 20, Component.translatable("heroicmap.menue.ablage"),
							(b, a) -> m.setzeAblage(a)));
			y += 24;

			addRenderableWidget(CycleButton.onOffBuilder(m.neueVersion())
					.withTooltip(_ -> Tooltip.create(
							Component.translatable("heroicmap.menue.neue_version.beschreibung")))
					.create(x, y, breite, 20, Component.translatable("heroicmap.menue.neue_version"),
							(b, an) -> {
								m.setzeNeueVersion(an);
								NeueVersion.frage();
							}));
			y += 24;
		}

		// Extra 4 px before the bottom buttons.
		y += 4;
		addRenderableWidget(Button.builder(Component.translatable("heroicmap.menue.ebenen"),
						b -> minecraft.gui.setScreen(new EbenenMenue(this)))
				.bounds(x, y, halb, 20).build());

		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
						b -> onClose())
				.bounds(x + breite - halb, y, halb, 20).build());
	}

	/**
	 * Die Oberkante der Spalte: etwa mittig im Bildschirm, bei kleinen Fenstern
	 * nach oben geschoben, aber nie über 30 px.
	 */
	private int oben() {
		// Example: height 480 gives min(166, 270) = 166; height 240 gives min(46, 30) = 30; height
		// 200 gives -10, raised to 30.
		return Math.max(30, Math.min(height / 2 - 74, height - HOEHE - 6));
	}

	/**
	 * Das Vorschaubild des Kartenschleiers: eine schräg gesehene Platte, über der der
	 * Schleier in der gegebenen Höhe steht.
	 */
	static void schleierBild(GuiGraphicsExtractor g, int x, int y, int hoehe) {
		g.fill(x, y, x + BILD, y + ZEILE - 2, GRUND);

		int wand = Wegpunkte.FARBEN[1] & 0xFFFFFF;
		// wand has alpha zero, so each veil gradient runs from transparent at its top to the
		// opacity from Schleier.deckung at its base.
		int deckung = Math.round(Schleier.deckung(hoehe) * 255);
		int schleier = (deckung << 24) | wand;

		final int s = 8; // die Tiefe der Platte
		int lx0 = x + 6;
		// With BILD 56 and depth 8 the front edge runs from x + 6 to x + 42, and the back, shifted
		// by 8, ends at x + 50, leaving 6 px at each side.
		int lx1 = x + BILD - 6 - s;
		// Here u = y + 25 and o = y + 17.
		int u = y + ZEILE - 5; // die Vorderkante
		int o = u - s;         // die Hinterkante

		// Die hintere Wand des Schleiers
		g.fillGradient(lx0 + s, o - hoehe, lx1 + s, o, wand, schleier);
		// Die beiden Seitenwände, Spalte für Spalte versetzt
		for (int c = 0; c < s; c++) {
			// Column c starts c px higher, so the side walls climb from the front edge to the back
			// edge.
			g.fillGradient(lx0 + c, u - c - hoehe, lx0 + c + 1, u - c, wand, schleier);
			g.fillGradient(lx1 + c, u - c - hoehe, lx1 + c + 1, u - c, wand, schleier);
		}
		// Die Platte: Zeile für Zeile versetzt, mit vollen Seitenkanten
		for (int r = 0; r <= s; r++) {
			// Row r is shifted r px left, so row 0 lies on the back edge and row 8 on the front
			// edge at u, forming a parallelogram.
			g.fill(lx0 + s - r, o + r, lx1 + s - r, o + r + 1, 0x50000000 | wand);
			g.fill(lx0 + s - r, o + r, lx0 + s - r + 1, o + r + 1, 0xFF000000 | wand);
			g.fill(lx1 + s - r - 1, o + r, lx1 + s - r, o + r + 1, 0xFF000000 | wand);
		}
		// The back edge is redrawn fully opaque over the translucent first row.
		g.fill(lx0 + s, o, lx1 + s, o + 1, 0xFF000000 | wand);
		// Die Vorderkante und die vordere Wand des Schleiers
		g.fill(lx0, u, lx1, u + 1, 0xFF000000 | wand);
		// Drawn last so the front wall lies over the plate and side walls.
		g.fillGradient(lx0, u - hoehe, lx1, u, wand, schleier);
	}

	/**
	 * Left empty so the screen draws no default background.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
		// Ist der Wähler offen, bekommen die Widgets darunter keine Mauslage.
		int echtX = mausX;
		int echtY = mausY;
		if (waehler.offen()) {
			// With -1 no widget sees itself hovered; the real position is kept for the Waehler.
			mausX = -1;
			mausY = -1;
		}
		// Widgets are drawn first, so headings, preview and the chooser lie on top.
		super.extractRenderState(g, mausX, mausY, delta);
		int[] s = Einstellungen.spalte(width, height);
		int x = s[0];

		g.centeredText(font, title, x + s[1] / 2, oben() - 14, TEXT);
		for (Gruppe gruppe : gruppen) {
			g.text(font, gruppe.text(), x, gruppe.y() + 1, UEBERSCHRIFT, true);
		}

		// The preview reads the current veil height, so it follows the slider while dragging.
		schleierBild(g, region[0], region[1], Minimap.INSTANZ.schleier());
		klick.zeichne(g, font, mausX, mausY, true);
		if (waehler.offen()) {
			waehler.zeichne(g, font, echtX, echtY, width, height);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent ereignis) {
		// Offen nimmt der Wähler alle Tasten.
		if (waehler.offen()) {
			if (ereignis.isEscape()) {
				waehler.schliesse();
			}
			// Every key is consumed while the chooser is open, so Escape closes only the chooser
			// and not the screen.
			return true;
		}
		return super.keyPressed(ereignis);
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean doppelt) {
		if (waehler.offen()) {
			// Any click goes to the chooser while it is open, so nothing beneath receives it.
			waehler.klick(e.x(), e.y(), width, height);
			return true;
		}
		// The click reaches the Klickwerk only when no widget took it and the minimap is visible;
		// && binds before ||.
		return super.mouseClicked(e, doppelt) || Minimap.INSTANZ.sichtbar() && klick.druecke(e);
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
		// Ein laufender Zug des Klickwerks oder ein offener Wähler schluckt das Loslassen.
		return klick.lasse(e) || waehler.offen() || super.mouseReleased(e);
	}

	@Override
	public void removed() {
		Minimap.INSTANZ.hervor(-1);
		Minimap.INSTANZ.schreibe(HeroicMap.einstellungen());
		Wegpunkte.INSTANZ.kappeTode(Minimap.INSTANZ.todespunkte());
		// Wurde die Ablage verstellt, erst nach dem Wechsel neu laden.
		if (Minimap.INSTANZ.ablage() == ablage) {
			HeroicMap.weltOrdnerGewechselt();
		} else {
			// The baseline moves to the new mode because removed() also runs when the layers menu
			// replaces this same instance, which can be shown again.
			ablage = Minimap.INSTANZ.ablage();
			Downloads.INSTANZ.ablageGewechselt(() -> {
				HeroicMap.weltOrdnerGewechselt();
				Selbst.INSTANZ.neuGewaehlt(Minecraft.getInstance());
			});
		}
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(zurueck);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Eine Gruppenüberschrift und ihre Lage. */
	private record Gruppe(Component text, int y) {
	}

	/**
	 * Der Regler der Schleierhöhe, von 4 bis 16.
	 */
	static final class SchleierRegler extends AbstractSliderButton {

		/** Die Spanne über dem Mindestwert 4. */
		private static final int SPANNE = 12;

		SchleierRegler(int x, int y, int breite) {
			super(x, y, breite, 20, Component.empty(),
					(Minimap.INSTANZ.schleier() - 4) / (double) SPANNE);
			setTooltip(Tooltip.create(Component.translatable("heroicmap.menue.schleier.beschreibung")));
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.translatable("heroicmap.menue.schleier", Minimap.INSTANZ.schleier()));
		}

		@Override
		protected void applyValue() {
			// Rounding snaps to whole heights: 0.5 gives 4 + 6 = 10, 0 gives 4 and 1 gives 16.
			Minimap.INSTANZ.setzeSchleier(4 + (int) Math.round(value * SPANNE));
		}
	}

	/**
	 * Der Regler der Todespunktkappe, von 0 (aus) bis 16.
	 */
	static final class TodRegler extends AbstractSliderButton {

		TodRegler(int x, int y, int breite) {
			// The current cap divided by 16 sets the start position.
			super(x, y, breite, 20, Component.empty(), Minimap.INSTANZ.todespunkte() / 16.0);
			setTooltip(Tooltip.create(Component.translatable("heroicmap.menue.todespunkt.beschreibung")));
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			int n = Minimap.INSTANZ.todespunkte();
			setMessage(Component.translatable("heroicmap.menue.todespunkte",
					n == 0 ? Component.translatable("options.off") : Component.literal(Integer.toString(n))));
		}

		@Override
		protected void applyValue() {
			// Rounds to 0..16, e.g. 0.5 gives 8.
			Minimap.INSTANZ.setzeTodespunkte((int) Math.round(value * 16));
		}
	}

	/**
	 * Das Vorschaubild des Todespunkts mit seiner Zeitangabe; ein Klick schaltet den Zeitstil weiter.
	 */
	static final class TodBild extends AbstractButton {

		TodBild(int x, int y) {
			super(x, y, BILD, ZEILE - 2, Component.translatable("heroicmap.menue.tod_zeit"));
			tooltip();
		}

		private void tooltip() {
			// The tooltip names the current and the next style and is rebuilt after each press.
			Minimap.TodZeit stil = Minimap.INSTANZ.todZeit();
			setTooltip(Tooltip.create(Component.translatable("heroicmap.menue.symbol.klick",
					getMessage(), name(stil), name(stil.naechste()))));
		}

		private static Component name(Minimap.TodZeit stil) {
			return Component.translatable("heroicmap.menue.tod_zeit." + stil.name().toLowerCase(Locale.ROOT));
		}

		@Override
		public void onPress(InputWithModifiers e) {
			Minimap.INSTANZ.setzeTodZeit(Minimap.INSTANZ.todZeit().naechste());
			tooltip();
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
			int x = getX();
			int y = getY();

			g.fill(x, y, x + width, y + height, isHoveredOrFocused() ? 0xA0303030 : GRUND);

			float mx = x + width / 2.0f;
			float my = y + 9;
			float groesse = 14;
			Minimap.todespunkt(g, mx, my, groesse);

			// Distance from symbol centre to tip; for size 14 it is 6 * 1.414 * 14 / 16, about 7.4
			// px.
			float fuss = (float) (6 * Math.sqrt(2) * groesse / 16); // Abstand Mitte–Spitze
			Minimap.TodZeit stil = Minimap.INSTANZ.todZeit();
			Font font = Minecraft.getInstance().font;
			// With the time style off, a grey label stands where the time would be.
			if (stil == Minimap.TodZeit.AUS) {
				g.centeredText(font, Component.translatable("heroicmap.menue.tod_zeit_aus"),
						(int) mx, (int) (my + fuss + 2), 0xFF8A8A8A);
				return;
			}

			var matrix = g.pose();
			// Die Zeitangabe unter der Spitze des Symbols.
			matrix.pushMatrix();
			matrix.translate(mx, my + fuss);
			// The time is built from the current clock in the system zone each frame, so the
			// preview shows a live sample in the chosen style.
			Ebenen.name(g, font, Wegpunkte.todZeit(System.currentTimeMillis(), ZoneId.systemDefault(),
					Component.translatable(stil.schluessel).getString(), stil.fest));
			matrix.popMatrix();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
			// Narration uses the default button text, the message given in the constructor.
			defaultButtonNarrationText(ausgabe);
		}
	}
}
