/*
 * Keeps the MapButton objects made per owner name, where each can be attached to places given as
 * (ebene, objekt) and switched on per player at each place. knopf creates a button or returns the
 * existing one for an id. attach, detach, state and delete on a button change the shared maps
 * knoepfe, an and zustand under the Knoepfe monitor, the same lock the outer methods take. fuerWeb
 * and bloecke copy that state into fresh JSON, and stand counts each change that alters what they
 * return.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.caltetor.heroicmap.api.MapButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

final class Knoepfe {

	/**
	 * 1 << 5 is 32 code points per label text, 1 << 2 is 4 buttons per place, and 1 << 6 is 64
	 * buttons per owner.
	 */
	static final int LABEL = 1 << 5, JE_OBJEKT = 1 << 2, JE_BESITZER = 1 << 6;

	private record Ort(String ebene, String objekt) {}

	private final Map<String, Knopf> knoepfe = new LinkedHashMap<>();

	/**
	 * Lists keep attach order; a place whose list empties is removed, so no list here stays empty.
	 */
	private final Map<Ort, List<Knopf>> an = new HashMap<>();

	/**
	 * Maps each place to button ids, and each id to the players for whom that button is on there;
	 * a missing entry reads as off.
	 */
	private final Map<Ort, Map<String, Set<UUID>>> zustand = new HashMap<>();

	/**
	 * Raised by one on each attach, detach, real state change, deletion and geaendert call.
	 */
	private long stand;

	synchronized long stand() {
		return stand;
	}

	/** Die Ebenen haben sich geändert, also auch, welche Knöpfe die Webkarte zeigt. */
	synchronized void geaendert() {
		stand++;
	}

	/**
	 * Sorted by ebene, then objekt, then attach order; labels are deep copies so callers cannot
	 * alter the stored ones.
	 */
	synchronized List<JsonObject> fuerWeb(final UUID spieler, final BiPredicate<String, String> zeigt) {
		final var aus = new ArrayList<JsonObject>();
		an.entrySet().stream().filter(e -> zeigt.test(e.getKey().ebene(), e.getKey().objekt()))
				.sorted(Map.Entry.<Ort, List<Knopf>>comparingByKey(
						Comparator.comparing(Ort::ebene).thenComparing(Ort::objekt)))
				.forEach(e -> e.getValue().forEach(k -> {
					final var o = new JsonObject();
					o.addProperty("ebene", e.getKey().ebene());
					o.addProperty("objekt", e.getKey().objekt());
					o.addProperty("knopf", k.id);
					o.add("label", k.label.deepCopy());
					o.addProperty("on", istAn(e.getKey(), k, spieler));
					aus.add(o);
				}));
		return aus;
	}

	/**
	 * A repeated id returns the existing button and ignores de and en. Otherwise at least one of
	 * them is needed, and each one given must be non-blank, at most 32 code points and without §.
	 * The limit of 64 per owner counts only undeleted buttons.
	 */
	synchronized MapButton knopf(final String modname, final String name, final String de, final String en) {
		if (!EbenenPruefung.teil(modname) || !EbenenPruefung.teil(name))
			throw new IllegalArgumentException("Knopf " + modname + ":" + name
					+ ": je Teil 1 bis 64 Zeichen aus a-z, 0-9, _, - und ., kein . vorn oder hinten, kein Gerät von Windows wie nul");
		final var id = modname + ":" + name;
		final var bekannt = knoepfe.get(id);
		if (bekannt != null) return bekannt;
		if (de == null && en == null)
			throw new IllegalArgumentException("Knopf " + id + ": braucht de oder en");
		final var label = new JsonObject();
		for (final var t : new String[][] { { "de", de }, { "en", en } }) {
			if (t[1] == null) continue;
			if (t[1].isBlank() || t[1].codePointCount(0, t[1].length()) > LABEL)
				throw new IllegalArgumentException("Knopf " + id + ": " + t[0] + " leer oder länger als 32 Zeichen");
			if (t[1].indexOf('§') >= 0)
				throw new IllegalArgumentException("Knopf " + id + ": " + t[0] + " ohne §");
			label.addProperty(t[0], t[1]);
		}
		if (knoepfe.values().stream().filter(x -> x.modname.equals(modname)).count() >= JE_BESITZER)
			throw new IllegalArgumentException("Knopf " + id + ": höchstens 64 Knöpfe je Plugin");
		final var k = new Knopf(modname, id, label);
		knoepfe.put(id, k);
		return k;
	}

	/**
	 * Iterates a copy because loesche removes from knoepfe.
	 */
	synchronized void entferne(final String modname) {
		for (final var k : List.copyOf(knoepfe.values()))
			if (k.modname.equals(modname)) loesche(k);
	}

	/**
	 * Gives the same entries as fuerWeb for one place, shaped as type button blocks; returns an
	 * empty list when nothing is attached.
	 */
	synchronized List<JsonObject> bloecke(final UUID spieler, final String ebene, final String objekt) {
		final var ort = new Ort(ebene, objekt);
		final var hier = an.get(ort);
		if (hier == null) return List.of();
		final var aus = new ArrayList<JsonObject>();
		for (final var k : hier) {
			final var b = new JsonObject();
			b.addProperty("type", "button");
			b.addProperty("id", k.id);
			b.add("label", k.label.deepCopy());
			b.addProperty("on", istAn(ort, k, spieler));
			aus.add(b);
		}
		return aus;
	}

	/**
	 * Null when no button with this id is attached at the place.
	 */
	synchronized Gedrueckt angehaengt(final String id, final String ebene, final String objekt, final UUID spieler) {
		final var ort = new Ort(ebene, objekt);
		final var hier = an.get(ort);
		final var k = hier == null ? null
				: hier.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
		return k == null ? null : new Gedrueckt(k, istAn(ort, k, spieler));
	}

	record Gedrueckt(Knopf knopf, boolean an) {}

	private boolean istAn(final Ort ort, final Knopf k, final UUID spieler) {
		final var z = zustand.get(ort);
		final var s = z == null ? null : z.get(k.id);
		return s != null && s.contains(spieler);
	}

	/**
	 * The entry set is copied because abhaengen can remove places from an.
	 */
	private void loesche(final Knopf k) {
		stand++;
		k.geloescht = true;
		knoepfe.remove(k.id);
		for (final var e : List.copyOf(an.entrySet()))
			if (e.getValue().remove(k)) abhaengen(e.getKey(), k);
	}

	/**
	 * Precondition: k was just removed from an.get(ort), which is still mapped. Its per-player
	 * state there is dropped, so a later attach starts off for every player.
	 */
	private void abhaengen(final Ort ort, final Knopf k) {
		if (an.get(ort).isEmpty()) an.remove(ort);
		final var z = zustand.get(ort);
		if (z != null) {
			z.remove(k.id);
			if (z.isEmpty()) zustand.remove(ort);
		}
	}

	/**
	 * ebene needs a colon with both sides accepted by EbenenPruefung.teil, and objekt needs 1 to
	 * 64 code points; null for either throws NullPointerException.
	 */
	private static Ort ort(final String id, final String ebene, final String objekt) {
		Objects.requireNonNull(ebene);
		Objects.requireNonNull(objekt);
        final var i = ebene.indexOf(':');
        final var eigen = i >= 0 && EbenenPruefung.teil(ebene.substring(0 , i)) &&
                EbenenPruefung.teil(ebene.substring(i + 1));
        if (!eigen) throw new IllegalArgumentException("Knopf " + id + ": " + ebene
                + " ist keine Kennung wie modname:ebene");
        if (objekt.isEmpty() || objekt.codePointCount(0, objekt.length()) > 64)
            throw new IllegalArgumentException("Knopf " + id + ": die id eines Objekts hat 1 bis 64 Zeichen");
        return new Ort(ebene, objekt);
	}

	final class Knopf implements MapButton {

		private final String modname;
		private final String id;
		private final JsonObject label;
		private volatile boolean geloescht;

		private Knopf(final String modname, final String id, final JsonObject label) {
			this.modname = modname;
			this.id = id;
			this.label = label;
		}

		@Override public String id() {
			return id;
		}

		/**
		 * After delete or entferne, every method except id and delete throws
		 * IllegalStateException.
		 */
		private void lebt() {
			if (geloescht) throw new IllegalStateException("Knopf " + id + " ist gelöscht");
		}

		/**
		 * Attaching again at the same place changes nothing, not even stand; a fifth button at one
		 * place throws.
		 */
		@Override public void attach(final String ebene, final String objekt) {
			synchronized (Knoepfe.this) {
				lebt();
				final var o = Knoepfe.ort(id, ebene, objekt);
				final var hier = an.computeIfAbsent(o, k -> new ArrayList<>());
				if (hier.contains(this)) return;
				if (hier.size() >= JE_OBJEKT)
					throw new IllegalArgumentException(
							"Knopf " + id + ": " + objekt + " in " + ebene + " hat schon 4 Knöpfe");
				hier.add(this);
				stand++;
			}
		}

		/**
		 * Does nothing, and leaves stand as it is, when the button is not attached at that valid
		 * place.
		 */
		@Override public void detach(final String ebene, final String objekt) {
			synchronized (Knoepfe.this) {
				lebt();
				final var o = Knoepfe.ort(id, ebene, objekt);
				final var hier = an.get(o);
				if (hier != null && hier.remove(this)) {
					abhaengen(o, this);
					stand++;
				}
			}
		}

		/**
		 * Throws unless attached at the place; stand rises only if the set changed, so setting the
		 * same value again costs nothing.
		 */
		@Override public void state(final UUID spieler, final String ebene, final String objekt, final boolean ein) {
			Objects.requireNonNull(spieler);
			synchronized (Knoepfe.this) {
				lebt();
				final var o = Knoepfe.ort(id, ebene, objekt);
				if (!an.getOrDefault(o, List.of()).contains(this))
					throw new IllegalArgumentException("Knopf " + id + ": hängt nicht an " + objekt + " in " + ebene);
				final var s = zustand.computeIfAbsent(o, k -> new HashMap<>()).computeIfAbsent(id, k -> new HashSet<>());
				if (ein ? s.add(spieler) : s.remove(spieler)) stand++;
			}
		}

		/**
		 * Reads false for a valid place the button is not attached to, instead of throwing.
		 */
		@Override public boolean state(final UUID spieler, final String ebene, final String objekt) {
			synchronized (Knoepfe.this) {
				lebt();
				return istAn(Knoepfe.ort(id, ebene, objekt), this, spieler);
			}
		}

		/**
		 * Calls after the first do nothing.
		 */
		@Override public void delete() {
			synchronized (Knoepfe.this) {
				if (!geloescht) loesche(this);
			}
		}
	}
}
