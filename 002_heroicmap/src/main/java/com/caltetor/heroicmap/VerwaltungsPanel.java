package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Das Panel „Karte verwalten“: eine Seitenleiste am rechten Rand mit Suche,
 * Filtern, Sortieren, je Eintrag Name, Farbe, Anheften, Hinspringen und Löschen.
 * Je nach verfügbarer Breite steht ein Eintrag in einer oder in zwei Zeilen.
 */
final class VerwaltungsPanel {

	private static final int TEXT = 0xFFFFFFFF;
	private static final int GRAU = 0xFFA0A0A0;
	private static final int ROT = 0xFFE04040;

	private VerwaltungsPanel() {
	}

	/** Die Karte, in die das Panel seine Knöpfe legt und an die es Aktionen weitergibt. */
	interface Gastgeber {
		<T extends AbstractWidget> T dazu(T widget);

		void fokus(AbstractWidget widget);

		void zentriere(double x, double z);

		/** Öffnet die Farbwahl für eine eigene Form an der Stelle x, y. */
		void faerben(Wegpunkte.EigeneForm form, int x, int y);

		/** Meldet, ob eine Form nach dem Umschalten angeheftet ist. */
		void angeheftet(boolean an);

		/** Der Text, der für einen Todesort angezeigt wird. */
		Component tod(Wegpunkte.Punkt punkt);
	}

	/** Der Panel-Stand zwischen Öffnen und Schließen. */
	static final class Stand {
		boolean offen;
		String suche = "";
		/** Ob das Suchfeld fokussiert war, damit das Panel nach einem Neubau tippbar bleibt. */
		boolean sucheFokus;
		Verwaltung.Filter art = Verwaltung.Filter.ALLE;
		int ebene = -1;
		Verwaltung.Sortierung sortierung = Verwaltung.Sortierung.NAME;
		int seite;
		/** Der Eintrag, dessen Löschknopf auf Bestätigung wartet. */
		Object loeschen;
		/** Der Eintrag, dessen Löschknopf beim Bauen gewartet hat. */
		Object loeschenVorher;
		/** Das Panel muss neu gebaut werden. */
		boolean neuBauen;
		int wegpunkte = -1;
		/** Die Fläche des Panels (x, y, Breite, Höhe) für Treffertests. */
		int[] kasten;
		final List<Text> texte = new ArrayList<>();

		boolean drin(double x, double y) {
			return offen && kasten != null
					&& x >= kasten[0] && x < kasten[0] + kasten[2]
					&& y >= kasten[1] && y < kasten[1] + kasten[3];
		}
	}

	/** Ein Text, den die Kartenebene aus dem Stand zeichnet. */
	record Text(Component text, int x, int y, int farbe, boolean mitte) {
	}

	/** Ein Eingabefeld, dessen Änderung verworfen werden kann. */
	interface Eingabe {
		void verwerfen();
	}

	/**
	 * Die Seitenleiste neu bauen: Sie wird bei jeder Änderung weggeworfen und mit dem
	 * dann gültigen Stand gefüllt, denn Suche, Filter und Sortierung ändern, welche
	 * Einträge überhaupt da sind.
	 */
	static void baue(Stand s, Gastgeber k, Font font, int rechts, int oben, int hoehe,
					 String dimension, double[] spieler) {
		s.texte.clear();
		s.wegpunkte = Wegpunkte.INSTANZ.stand();

		boolean zwei = Verwaltung.zweiZeilen(rechts - 4);
		int breite = zwei ? Verwaltung.BREITE_ZWEI : Verwaltung.BREITE;
		int x0 = rechts - breite;
		int y = oben;

		SuchFeld suche = k.dazu(new SuchFeld(font, x0, y, zwei ? breite : 116, s));
		if (s.sucheFokus) {
			k.fokus(suche);
		}
		int fx = zwei ? x0 : x0 + 118;
		int fy = zwei ? y + 22 : y;
		int fb = zwei ? 54 : 64;

		k.dazu(CycleButton.builder(f -> Component.translatable("heroicmap.verwaltung.art." + f.name().toLowerCase(Locale.ROOT)),
						s.art)
				.withValues(Verwaltung.Filter.values())
				.create(fx, fy, fb, 20, Component.translatable("heroicmap.verwaltung.art"), (b, f) -> {
					s.art = f;
					s.seite = 0;
					s.neuBauen = true;
				}));

		// Eine nicht mehr vorhandene Ebene fällt auf „alle Ebenen“ zurück.
		List<Integer> ebenen = new ArrayList<>(List.of(Verwaltung.ALLE_EBENEN));
		Wegpunkte.INSTANZ.ebenen().forEach(e -> ebenen.add(e.id()));
		if (!ebenen.contains(s.ebene)) {
			s.ebene = Verwaltung.ALLE_EBENEN;
		}
		k.dazu(CycleButton.builder(e -> e == Verwaltung.ALLE_EBENEN
						? Component.translatable("heroicmap.verwaltung.ebene.alle")
						: Component.literal(name(Wegpunkte.INSTANZ.ebene(e))),
						s.ebene)
				.withValues(ebenen)
				.create(fx + fb + 2, fy, fb, 20, Component.translatable("heroicmap.verwaltung.ebene"), (b, e) -> {
					s.ebene = e;
					s.seite = 0;
					s.neuBauen = true;
				}));

		k.dazu(CycleButton.builder(o -> Component.translatable("heroicmap.verwaltung.sortierung." + o.name().toLowerCase(Locale.ROOT)),
						s.sortierung)
				.withValues(Verwaltung.Sortierung.values())
				.create(fx + 2 * (fb + 2), fy, breite - 2 * (fb + 2) - (fx - x0), 20,
						Component.translatable("heroicmap.verwaltung.sortierung"), (b, o) -> {
					s.sortierung = o;
					s.seite = 0;
					s.neuBauen = true;
				}));
		y = fy + 22;
		int unten = hoehe - 36;

		int jeSeite = Verwaltung.jeSeite(unten - 2 - y, zwei);
		List<Verwaltung.Zeile> alle = Verwaltung.auswahl(Verwaltung.zeilen(
				Wegpunkte.INSTANZ.punkte(), Wegpunkte.INSTANZ.eigeneFormen(), Wegpunkte.INSTANZ.regionen(), dimension),
				s.suche, s.art, s.ebene, s.sortierung, spieler[0], spieler[1]);
		int seiten = Verwaltung.seiten(alle.size(), jeSeite);
		s.seite = Math.clamp(s.seite, 0, seiten - 1);

		Verwaltung.Lage[] l = Verwaltung.spalten(zwei);

		for (Verwaltung.Zeile z : Verwaltung.seite(alle, s.seite, jeSeite)) {
			zeile(s, k, font, z, x0, y, l);
			y += zwei ? 2 * Verwaltung.ZEILE : Verwaltung.ZEILE;
		}
		if (alle.isEmpty()) {
			s.texte.add(new Text(Component.translatable("heroicmap.verwaltung.leer"), x0, y + 6, GRAU, false));
		}

		Button zurueck = k.dazu(Button.builder(Component.literal("<"), b -> {
					s.seite--;
					s.neuBauen = true;
				}).bounds(x0, unten, 20, 20).build());
		Button weiter = k.dazu(Button.builder(Component.literal(">"), b -> {
					s.seite++;
					s.neuBauen = true;
				}).bounds(x0 + breite - 20, unten, 20, 20).build());
		zurueck.active = s.seite > 0;
		weiter.active = s.seite < seiten - 1;
		s.texte.add(new Text(Component.literal((s.seite + 1) + " / " + seiten), x0 + breite / 2, unten + 6, TEXT, true));

		s.kasten = new int[]{x0, oben, breite, unten + 20 - oben};
	}

	/** Der Name einer eigenen Ebene; die vorgegebene heißt in der Sprache des Spiels. */
	static String name(Wegpunkte.EigeneEbene e) {
		return e == null ? "?" : e.id() == 0 ? Component.translatable("heroicmap.anzeige.gruppe.wegpunkte").getString() : e.name();
	}

	/** Eine Zeile auslegen: Art, Farbe, Name, Schrift, Ebene, Anheften, Springen, Löschen. */
	private static void zeile(Stand s, Gastgeber k, Font font, Verwaltung.Zeile z, int x0, int y,
							  Verwaltung.Lage[] l) {
		Verwaltung.Art art = z.art();
		boolean tod = art == Verwaltung.Art.TOD;
		boolean mitText = art == Verwaltung.Art.WEGPUNKT || art == Verwaltung.Art.REGION
				|| art == Verwaltung.Art.LINIE;
		Object o = z.objekt();

		int farbe = farbe(o);

		// Das Zeichen gibt die Art des Eintrags an.
		Verwaltung.Lage a = l[Verwaltung.Spalte.ART.ordinal()];
		String zeichen = switch (art) {
			case WEGPUNKT, TOD -> "◆";
			case REGION, RECHTECK -> "▲";
			case LINIE -> "╱";
		};
		s.texte.add(new Text(Component.literal(zeichen), x0 + a.x() + a.breite() / 2, y + a.y() + 6,
				tod ? GRAU : farbe, true));

		// Todesorte haben kein Farbfeld.
		if (!tod) {
			Verwaltung.Lage f = l[Verwaltung.Spalte.FARBE.ordinal()];
			k.dazu(new Feld(x0 + f.x(), y + f.y(), f.breite(), farbe,
					Component.translatable(o instanceof Wegpunkte.EigeneForm
							? "heroicmap.verwaltung.farbe_feld"
							: "heroicmap.verwaltung.farbe_reihum"), knopf -> {
				switch (o) {
					// Punkte und Regionen gehen reihum zur nächsten Farbe.
					case Wegpunkte.Punkt p -> Wegpunkte.INSTANZ.faerbe(p, p.farbe() + 1);
					case Wegpunkte.Region r -> Wegpunkte.INSTANZ.faerbe(r, r.farbe() + 1);
					case Wegpunkte.EigeneForm form -> k.faerben(form, knopf.getX(), knopf.getY() + 20);
					default -> {
					}
				}
			}));
		}

		Verwaltung.Lage n = l[Verwaltung.Spalte.NAME.ordinal()];
		String ort = Component.translatable("heroicmap.verwaltung.ort",
				(int) Math.floor(z.x()), (int) Math.floor(z.z())).getString();
		if (mitText) {
			NameFeld feld = k.dazu(new NameFeld(font, x0 + n.x(), y + n.y(), n.breite(), o));
			// Der Ort steht als Hinweis im leeren Feld.
			feld.setHint(Component.literal(ort).withStyle(ChatFormatting.DARK_GRAY));
		} else {
			Component text = tod ? k.tod((Wegpunkte.Punkt) o) : Component.literal(ort);
			s.texte.add(new Text(text, x0 + n.x() + 4, y + n.y() + 6, GRAU, false));
		}

		if (mitText) {
			boolean benannt = z.name() != null;
			double schrift = o instanceof Wegpunkte.Punkt p ? p.schrift()
					: ((Wegpunkte.EigeneForm) o).schrift();
			stufen(s, k, l[Verwaltung.Spalte.SCHRIFT.ordinal()], x0, y,
					Component.literal(Karte.SCHRIFT_TEXTE[raste(schrift)]), benannt,
					"heroicmap.verwaltung.schrift", schritt -> {
						switch (o) {
							case Wegpunkte.Punkt p2 -> Wegpunkte.INSTANZ.stil(p2,
									Verwaltung.schrift(p2.schrift(), schritt), p2.minecraft());
							case Wegpunkte.EigeneForm f -> Wegpunkte.INSTANZ.stil(f,
									Verwaltung.schrift(f.schrift(), schritt), f.biegung(), f.gewicht());
							default -> {
							}
						}
						Wegpunkte.INSTANZ.speichere();
					});

			if (art == Verwaltung.Art.REGION) {
				Wegpunkte.EigeneForm f = (Wegpunkte.EigeneForm) o;
				stufen(s, k, l[Verwaltung.Spalte.BIEGUNG.ordinal()], x0, y,
						Component.literal(f.biegung() + "°"), benannt, "heroicmap.verwaltung.biegung", schritt -> {
							Wegpunkte.INSTANZ.stil(f, f.schrift(),
									Verwaltung.biegung(f.biegung(), schritt), f.gewicht());
							Wegpunkte.INSTANZ.speichere();
						});
			}

			boolean mc = o instanceof Wegpunkte.Punkt p ? p.minecraft()
					: ((Wegpunkte.EigeneForm) o).minecraft();
			Verwaltung.Lage sa = l[Verwaltung.Spalte.SCHRIFTART.ordinal()];
			Button b = k.dazu(Button.builder(Component.translatable(mc
					? "heroicmap.verwaltung.schriftart.minecraft"
					: "heroicmap.verwaltung.schriftart.karte"), knopf -> {
				switch (o) {
					case Wegpunkte.Punkt p2 -> Wegpunkte.INSTANZ.stil(p2, p2.schrift(), !p2.minecraft());
					case Wegpunkte.EigeneForm f -> Wegpunkte.INSTANZ.schriftart(f, !f.minecraft());
					default -> {
					}
				}
				Wegpunkte.INSTANZ.speichere();
			}).tooltip(Tooltip.create(Component.translatable("heroicmap.verwaltung.schriftart.tooltip")))
					.bounds(x0 + sa.x(), y + sa.y(), sa.breite(), 20).build());
			b.active = benannt;
		}

		// Todesorte haben weder Ebene noch Anheften.
		if (!tod) {
			Verwaltung.Lage e = l[Verwaltung.Spalte.EBENE.ordinal()];
			Wegpunkte.EigeneEbene ebene = Wegpunkte.INSTANZ.ebene(z.ebene());
			k.dazu(Button.builder(Component.literal(font.plainSubstrByWidth(
							name(ebene), e.breite() - 6)), knopf -> {
						int neu = Verwaltung.naechsteEbene(Wegpunkte.INSTANZ.ebenen(), z.ebene());
						switch (o) {
							case Wegpunkte.Punkt p -> Wegpunkte.INSTANZ.ordne(p, neu);
							case Wegpunkte.Region r -> Wegpunkte.INSTANZ.ordne(r, neu);
							case Wegpunkte.EigeneForm f -> Wegpunkte.INSTANZ.ordne(f, neu);
							default -> {
							}
						}
					}).tooltip(Tooltip.create(Component.translatable("heroicmap.verwaltung.ebene.tooltip")))
					.bounds(x0 + e.x(), y + e.y(), e.breite(), 20).build());

			Verwaltung.Lage h = l[Verwaltung.Spalte.ANHEFTEN.ordinal()];
			boolean an = o instanceof Wegpunkte.Punkt p ? p.angeheftet()
					: o instanceof Wegpunkte.Region r ? r.angeheftet()
					: ((Wegpunkte.EigeneForm) o).angeheftet();
			k.dazu(new Zeichen(x0 + h.x(), y + h.y(), h.breite(), Zeichen.NADEL, () -> an, () -> false,
					Component.translatable(an ? "heroicmap.verwaltung.loesen" : "heroicmap.verwaltung.anheften"),
					() -> {
						switch (o) {
							case Wegpunkte.Punkt p2 -> Wegpunkte.INSTANZ.umschalten(p2);
							case Wegpunkte.Region r -> k.angeheftet(Wegpunkte.INSTANZ.umschalten(r));
							case Wegpunkte.EigeneForm f -> k.angeheftet(Wegpunkte.INSTANZ.umschalten(f));
							default -> {
							}
						}
					}));
		}

		Verwaltung.Lage hin = l[Verwaltung.Spalte.HINSPRINGEN.ordinal()];
		k.dazu(new Zeichen(x0 + hin.x(), y + hin.y(), hin.breite(), Zeichen.ZIEL, () -> false, () -> false,
				Component.translatable("heroicmap.verwaltung.hinspringen"),
				() -> k.zentriere(z.x(), z.z())));

		Verwaltung.Lage weg = l[Verwaltung.Spalte.LOESCHEN.ordinal()];
		k.dazu(new Zeichen(x0 + weg.x(), y + weg.y(), weg.breite(), Zeichen.WEG, () -> false,
				() -> Objects.equals(s.loeschen, o),
				Component.translatable("heroicmap.verwaltung.loeschen"), () -> {
			if (Objects.equals(s.loeschenVorher, o)) {
				switch (o) {
					case Wegpunkte.Punkt p -> Wegpunkte.INSTANZ.loesche(p);
					case Wegpunkte.Region r -> Wegpunkte.INSTANZ.loesche(r);
					case Wegpunkte.EigeneForm f -> Wegpunkte.INSTANZ.loesche(f);
					default -> {
					}
				}
			} else {
				s.loeschen = o;
			}
		}));
	}

	/**
	 * Ein −/+-Knopfpaar um den aktuellen Wert legen.
	 *
	 * @param an ob die Knöpfe aktiv sind; sonst wird der Wert grau angezeigt
	 */
	private static void stufen(Stand s, Gastgeber k, Verwaltung.Lage l, int x0, int y, Component wert, boolean an,
							   String tooltip, Consumer<Integer> schritt) {
		int x = x0 + l.x();
		int oben = y + l.y();
		Button minus = k.dazu(Button.builder(Component.literal("−"), b -> schritt.accept(-1))
				.tooltip(Tooltip.create(Component.translatable(tooltip)))
				.bounds(x, oben, 10, 20).build());
		Button plus = k.dazu(Button.builder(Component.literal("+"), b -> schritt.accept(1))
				.tooltip(Tooltip.create(Component.translatable(tooltip)))
				.bounds(x + l.breite() - 10, oben, 10, 20).build());
		minus.active = an;
		plus.active = an;
		s.texte.add(new Text(wert, x + l.breite() / 2, oben + 6, an ? TEXT : GRAU, true));
	}

	/** Die erste Schriftstufe, die mindestens f ist, sonst die letzte. */
	private static int raste(double f) {
		int i = 0;
		while (i < Wegpunkte.SCHRIFTEN.length - 1 && Wegpunkte.SCHRIFTEN[i] < f) {
			i++;
		}
		return i;
	}

	/** Die Farbe eines Eintrags als ARGB. */
	static int farbe(Object o) {
		return switch (o) {
			case Wegpunkte.Punkt p -> 0xFF000000 | Wegpunkte.FARBEN[p.farbe()];
			case Wegpunkte.Region r -> 0xFF000000 | Wegpunkte.FARBEN[r.farbe()];
			case Wegpunkte.EigeneForm f -> 0xFF000000 | f.argb();
			default -> GRAU;
		};
	}

	/** Die gesammelten Texte des Panels zeichnen. */
	static void zeichne(Stand s, GuiGraphicsExtractor g, Font font) {
		if (!s.offen) {
			return;
		}
		for (Text t : s.texte) {
			if (t.mitte()) {
				g.centeredText(font, t.text(), t.x(), t.y(), t.farbe());
			} else {
				g.text(font, t.text(), t.x(), t.y(), t.farbe(), true);
			}
		}
	}

	/** Ein Knopf, der eine Farbfläche zeigt: Klick und Anzeige in einem. */
	static final class Feld extends AbstractButton {
		private final int farbe;
		private final Consumer<Feld> klick;

		Feld(int x, int y, int breite, int farbe, Component tooltip, Consumer<Feld> klick) {
			super(x, y, breite, 20, tooltip);
			this.farbe = farbe;
			this.klick = klick;
			setTooltip(Tooltip.create(tooltip));
		}

		@Override
		public void onPress(InputWithModifiers e) {
			klick.accept(this);
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
			int x = getX() + 1;
			int y = getY() + 4;
			g.fill(x, y, x + width - 2, y + 12, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000);
			g.fill(x + 1, y + 1, x + width - 3, y + 11, farbe);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
			defaultButtonNarrationText(ausgabe);
		}
	}

	/** Ein Knopf, der statt einer Beschriftung ein Zeichen malt. */
	static final class Zeichen extends AbstractButton {
		/** Eine Stecknadel mit rotem Kopf, umrandet, solange sie steckt. */
		static final int NADEL = 0;
		/** Ein Fadenkreuz. */
		static final int ZIEL = 1;
		/** Ein Kreuz, das vor dem Löschen zur roten Rückfrage wird. */
		static final int WEG = 2;

		private final int art;
		private final BooleanSupplier an;
		private final BooleanSupplier rot;
		private final Runnable klick;

		Zeichen(int x, int y, int breite, int art, BooleanSupplier an, BooleanSupplier rot, Component tooltip, Runnable klick) {
			super(x, y, breite, 20, tooltip);
			this.art = art;
			this.an = an;
			this.rot = rot;
			this.klick = klick;
			setTooltip(Tooltip.create(tooltip));
		}

		/** Welches Zeichen der Knopf malt. */
		int art() {
			return art;
		}

		@Override
		public void onPress(InputWithModifiers e) {
			klick.run();
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
			extractDefaultSprite(g);
			int mx = getX() + width / 2;
			int my = getY() + height / 2;
			int farbe = an.getAsBoolean() ? 0xFFFFE060 : TEXT;
			switch (art) {
				case NADEL -> {
					g.fill(mx - 2, my - 5, mx + 2, my - 1, ROT);
					g.fill(mx, my - 1, mx + 1, my + 5, farbe);
					if (an.getAsBoolean()) {
						// Festgesteckte Markierung
						g.outline(getX() + 1, getY() + 1, width - 2, height - 2, farbe);
					}
				}
				case ZIEL -> {
					g.outline(mx - 4, my - 4, 9, 9, TEXT);
					g.fill(mx, my - 6, mx + 1, my + 7, TEXT);
					g.fill(mx - 6, my, mx + 7, my + 1, TEXT);
				}
				default -> {
					// Wartet der Eintrag auf Bestätigung, wird das Feld rot und zeigt ein Fragezeichen.
					boolean nochmal = rot.getAsBoolean();
					if (nochmal) {
						g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF802020);
					}
					g.centeredText(Minecraft.getInstance().font, Component.literal(nochmal ? "?" : "×"),
							mx + 1, my - 4, nochmal ? TEXT : ROT);
				}
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
			defaultButtonNarrationText(ausgabe);
		}
	}

	/** Eintragsname, der beim Verlust des Fokus gespeichert wird, wenn er sich geändert hat. */
	static final class NameFeld extends EditBox implements Eingabe {
		private final Object objekt;
		private final String vorher;

		NameFeld(Font font, int x, int y, int breite, Object objekt) {
			super(font, x, y, breite, 20, Component.translatable("heroicmap.karte.name_hinweis"));
			this.objekt = objekt;
			this.vorher = objekt instanceof Wegpunkte.Punkt p
					? Objects.toString(p.name(), "") : Objects.toString(((Wegpunkte.EigeneForm) objekt).name(), "");
			setMaxLength(32);
			setValue(vorher);
		}

		@Override
		public void setFocused(boolean fokus) {
			boolean war = isFocused();
			super.setFocused(fokus);
			if (war && !fokus && !getValue().equals(vorher)) {
				switch (objekt) {
					case Wegpunkte.Punkt p -> Wegpunkte.INSTANZ.benenne(p, getValue());
					case Wegpunkte.EigeneForm f -> Wegpunkte.INSTANZ.benenne(f, getValue());
					default -> {
					}
				}
			}
		}

		@Override
		public void verwerfen() {
			setValue(vorher);
		}
	}

	/** Das Suchfeld: Jede Änderung springt auf die erste Seite und baut das Panel neu. */
	static final class SuchFeld extends EditBox implements Eingabe {
		private final Stand s;

		SuchFeld(Font font, int x, int y, int breite, Stand s) {
			super(font, x, y, breite, 20, Component.translatable("heroicmap.verwaltung.suche"));
			this.s = s;
			setMaxLength(32);
			setValue(s.suche);
			setHint(Component.translatable("heroicmap.verwaltung.suche").withStyle(ChatFormatting.DARK_GRAY));
			setResponder(t -> {
				s.suche = t;
				s.seite = 0;
				s.neuBauen = true;
			});
		}

		@Override
		public void setFocused(boolean fokus) {
			super.setFocused(fokus);
			s.sucheFokus = fokus;
		}

		@Override
		public void verwerfen() {
		}
	}
}
