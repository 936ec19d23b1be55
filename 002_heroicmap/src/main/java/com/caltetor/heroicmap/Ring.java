package com.caltetor.heroicmap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;

/**
 * Merkt sich, mit welchen Höhen und fehlenden Nachbarn jedes Gebiet gemalt
 * wurde, um betroffene Nachbargebiete zum Neumalen zu markieren.
 */
final class Ring {

  /** Versatz der Nachbargebiete, deren Relief von einem Gebiet abhängt. */
  private static final int[][] VERSATZ = {
      {-1, 0}, {0, -1}, {
          1, 0},
      {0, 1},
      {1, 1},
      {2, 1},
      {1, 2},
      {2, 2}};

  /** Hash der Höhen und Maske der fehlenden Nachbarn beim Malen. */
  private record Gemalt(long hoehen, int fehlten) {
  }

  private final Long2ObjectOpenHashMap<Gemalt> gemalt = new Long2ObjectOpenHashMap<>();

  /**
   * Vermerkt ein gemaltes Gebiet. Haben sich seine Höhen geändert, werden alle
   * abhängigen Nachbarn markiert; ist es neu, nur die Nachbarn, denen es beim
   * Malen gefehlt hat.
   *
   * @param markiere erhält die gepackten Positionen der neu zu malenden Gebiete
   */
  void abgezogen(int x, int z, int[] hoehen, int fehlten, LongConsumer markiere) {
    long hash = hash(hoehen);
    Gemalt vorher = gemalt.put(ChunkPos.pack(x, z), new Gemalt(hash, fehlten));

    // Unveränderte Höhen: nichts zu tun.
    if (vorher != null && vorher.hoehen() == hash) {
      return;
    }

    for (int[] r : VERSATZ) {
      long k = ChunkPos.pack(x + r[0], z + r[1]);
      Gemalt nachbar = vorher == null ? gemalt.get(k) : null;
      if (vorher != null || nachbar != null && Relief.fehlte(nachbar.fehlten(), -r[0], -r[1])) {
        markiere.accept(k);
      }

    }
  }

  void leeren() {
    gemalt.clear();
  }

  /** Entfernt alle Einträge, deren Position das Prädikat nicht erfüllt. */
  void behalte(LongPredicate behalten) {
    gemalt.keySet().removeIf(k -> !behalten.test(k));
  }

  /** FNV-1a-artiger 64-Bit-Hash über die Höhen. */
  private static long hash(int[] hoehen) {
    long h = 0xcbf29ce484222325L;
    for (int v : hoehen) {
      h = (h ^ v) * 0x100000001b3L;
    }

    return h;
  }
}
