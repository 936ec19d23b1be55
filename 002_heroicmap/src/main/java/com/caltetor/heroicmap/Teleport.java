package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.tree.RootCommandNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Springt per <code>/tp</code> zu einem Punkt der Karte. Die Zielhoehe kommt aus dem geladenen
 * Chunk oder aus einer nachgeladenen Hoehenzelle des Kartensatzes; fehlt beides, geht der Sprung
 * auf eine sichere Hoehe und wird nach der Ankunft korrigiert.
 */
final class Teleport {

   /** Hoehenwert ohne Messung. */
   static final short OHNE = Short.MIN_VALUE;
   /** Hoechste angenommene Antwortgroesse einer Zelle. */
   static final int MAX_GEPACKT = 1048576;
   /** Ticks, nach denen ein gewoehnlicher Sprung nicht mehr verfolgt wird. */
   static final int FRIST_TICKS = 200;
   /** Ticks, nach denen ein schwebender Sprung ohne Ankunft zurueckgenommen wird. */
   static final int SCHWEBEN_TICKS = 100;
   /** Abstand in Ticks, in dem der Befehl auf sichere Hoehe wiederholt wird. */
   static final int NACH_OBEN_TICKS = 10;
   /** Waagrechter Abstand zum Ziel, ab dem der Spieler als angekommen gilt. */
   static final double DA = 1.5;
   /** Entfernt er sich nach der Ankunft weiter als dies, endet die Verfolgung. */
   static final double WEG = 4.0;

   private static final Logger LOGGER = LoggerFactory.getLogger("heroicmap");

   /** Der laufende Sprung, null wenn keiner offen ist. */
   private static Offen offen;

   /** Ein abgeschickter Sprung samt Ausgangspunkt. */
   private static final class Offen {
      final ClientPacketListener verbindung;
      final ClientLevel level;
      final int x;
      final int z;
      /** Fusshoehe beim Absprung - bevorzugte Hoehe in Welten mit Decke. */
      final int nahe;
      final int sicher;
      final double startX;
      final double startY;
      final double startZ;
      /** Ob auf sichere Hoehe gesprungen wurde, weil die echte Hoehe unbekannt war. */
      final boolean schwebt;
      boolean da;
      int ticks;

      Offen(ClientPacketListener verbindung, ClientLevel level, LocalPlayer p, int x, int z,
            boolean schwebt) {
         this.verbindung = verbindung;
         this.level = level;
         this.x = x;
         this.z = z;
         nahe = Mth.floor(p.getY());
         sicher =
               sicher(level.dimensionType().hasCeiling(), nahe, level.getSeaLevel(),
                     level.getMinY(), level.getMaxY());
         startX = p.getX();
         startY = p.getY();
         startZ = p.getZ();
         this.schwebt = schwebt;
      }
   }

   /** Hoehendateien eines Kartensatzes: Ordner, Bloecke je Wert und gueltiger Hoehenbereich. */
   record Quelle(String ordner, int zelle, int minY, int maxY) {
      int seite() {
         return 512 / zelle;
      }
   }

   private Teleport() {
   }

   /** «tp» auf die Mitte des Blocks. */
   static String befehl(int x, int y, int z) {
      return String.format(Locale.ROOT, "tp %.1f %d %.1f", x + 0.5, y, z + 0.5);
   }

   /** Ob der Client den Befehl «tp» kennt. */
   static boolean erlaubt(RootCommandNode<?> wurzel) {
      return wurzel.getChild("tp") != null;
   }

   /** Befehl mit gebrochenen Koordinaten - <code>Locale.ROOT</code>. */
   static String befehl(double x, double y, double z) {
      return String.format(Locale.ROOT, "tp %.3f %.3f %.3f", x, y, z);
   }

   // ---- Sprung ----

   /**
    * Springt zum gewaehlten Block. Die Hoehe kommt aus dem geladenen Chunk, sonst aus der
    * Hoehenzelle des Kartensatzes; fehlt auch die, wird auf sichere Hoehe gesprungen.
    */
   static void los(Minecraft mc, Satz satz, String dimension, int x, int z) {
      ClientPacketListener verbindung = mc.getConnection();
      ClientLevel level = mc.level;
      LocalPlayer p = mc.player;
      offen = null;
      LevelChunk chunk = chunk(level, x, z);
      Integer frei = chunk == null ? null : frei(level, chunk, x, z, Mth.floor(p.getY()));
      if (frei != null) {
         sende(new Offen(verbindung, level, p, x, z, false), befehl(x, frei, z));
         return;
      }
      Quelle q = satz != null && dimension.equals(satz.dimension()) ? quelle(satz) : null;
      URI uri = q == null ? null : uri(Symbole.INSTANZ.basis(), q, x, z);
      if (uri == null) {
         // keine Hoehe bekannt: auf sichere Hoehe springen und nach der Ankunft korrigieren
         schwebe(new Offen(verbindung, level, p, x, z, true));
         return;
      }
      InetAddress server = Symbole.INSTANZ.spielserver();
      // die Zelle wird nebenher geladen, der Sprung danach auf dem Client-Thread abgeschickt
      CompletableFuture.supplyAsync(
            () -> hole(Symbole.CLIENT, uri, server, Symbole.FRIST, q, x, z))
            .thenAccept(y -> mc.execute(() -> {
               // nur wenn Verbindung, Welt und Spieler noch dieselben sind
               if (mc.getConnection() != verbindung || mc.level != level || mc.player != p) {
                  return;
               }
               if (y != null) {
                  sende(new Offen(verbindung, level, p, x, z, false), befehl(x, y, z));
               } else {
                  // keine Hoehe aus der Zelle: auf sichere Hoehe springen
                  schwebe(new Offen(verbindung, level, p, x, z, true));
               }
            }));
   }

   /** Springt auf die sichere Hoehe ueber dem Ziel. */
   private static void schwebe(Offen o) {
      sende(o, befehl(o.x, o.sicher, o.z));
   }

   /** Merkt den Sprung als offenen und schickt den Befehl ab. */
   private static void sende(Offen o, String befehl) {
      offen = o;
      o.verbindung.sendCommand(befehl);
   }

   /**
    * Verfolgt den offenen Sprung je Tick. Die Uebergaenge werden von {@link #schritt} gerechnet -
    * hier nur das Ausfuehren.
    */
   static void tick(Minecraft mc) {
      Offen o = offen;
      LocalPlayer p = mc.player;
      if (o == null) {
         return;
      }
      if (p == null || mc.getConnection() != o.verbindung || mc.level != o.level) {
         offen = null; // Verbindung, Welt oder Spieler gewechselt
         return;
      }
      double weg = Math.hypot(p.getX() - (o.x + 0.5), p.getZ() - (o.z + 0.5));
      LevelChunk chunk = chunk(o.level, o.x, o.z);
      Schritt schritt = schritt(++o.ticks, o.schwebt, o.da, weg, chunk != null);
      o.da |= weg <= DA;
      switch (schritt) {
         case NACH_OBEN -> o.verbindung.sendCommand(befehl(o.x, o.sicher, o.z));
         case PRUEFEN -> {
            offen = null;
            Integer frei = frei(o.level, chunk, o.x, o.z, o.nahe);
            if (frei == null) {
               if (o.schwebt) { // angekommen, aber kein freier Platz: zurueck
                  zurueck(o, p, "heroicmap.teleport.kein_platz");
               }
               return;
            }
            boolean imBlock =
                  !o.level.noBlockCollision(p, p.getBoundingBox().deflate(0.001));
            boolean ueberDecke = o.level.dimensionType().hasCeiling()
                  && p.getY() >= o.level.getMinY() + o.level.dimensionType().logicalHeight();
            if (korrigieren(p.getY(), frei, imBlock, ueberDecke)) {
               o.verbindung.sendCommand(befehl(o.x, frei, o.z));
            }
         }
         case AUFGEBEN -> zurueck(o, p, "heroicmap.teleport.frist");
         case ENDE -> {
            offen = null;
         }
         case WARTEN -> {
         }
      }
   }

   /** Der naechste Schritt des Sprungs. */
   enum Schritt {
      WARTEN, // nichts zu tun
      NACH_OBEN, // Befehl auf sichere Hoehe wiederholen
      PRUEFEN, // angekommen: Hoehe im Chunk pruefen und notfalls korrigieren
      AUFGEBEN, // nicht rechtzeitig angekommen: zurueck und Hinweis
      ENDE // Verfolgung beenden
   }

   /** Rechnet aus Ticks, Art des Sprungs und Abstand zum Ziel den naechsten Schritt. */
   static Schritt schritt(int ticks, boolean schwebt, boolean warDa, double weg, boolean chunk) {
      if (warDa && weg > WEG || !schwebt && ticks > FRIST_TICKS) {
         return Schritt.ENDE;
      }
      if (weg <= DA && chunk) {
         return Schritt.PRUEFEN;
      }
      if (!schwebt) { // gewoehnlicher Sprung: auf Ankunft warten
         return Schritt.WARTEN;
      }
      if (ticks >= SCHWEBEN_TICKS) {
         return Schritt.AUFGEBEN;
      }
      return ticks % NACH_OBEN_TICKS == 0 ? Schritt.NACH_OBEN : Schritt.WARTEN;
   }

   /** Springt zum Ausgangspunkt zurueck und zeigt den Grund an. */
   private static void zurueck(Offen o, LocalPlayer p, String grund) {
      offen = null;
      o.verbindung.sendCommand(befehl(o.startX, o.startY, o.startZ));
      p.sendSystemMessage(Component.translatable(grund));
   }

   // ---- Hoehe ----

   /**
    * Sichere Hoehe ohne Kenntnis des Gelaendes: mit Decke die hoehere von Spielerhoehe und
    * Meeresspiegel, begrenzt auf die Welt; sonst knapp unter der Obergrenze.
    */
   static int sicher(boolean decke, int spieler, int meer, int unten, int oben) {
      return decke
            ? Mth.clamp(Math.max(spieler, meer), unten, oben - 1)
            : oben - 2;
   }

   /**
    * Ob nach der Ankunft nachkorrigiert werden muss: im Block, ueber der Decke, mehr als drei
    * Bloecke ueber oder mehr als einen Block unter der freien Hoehe.
    */
   static boolean korrigieren(double y, int frei, boolean imBlock, boolean ueberDecke) {
      return imBlock || ueberDecke || y > frei + 3 || y < frei - 1;
   }

   /**
    * Freie Fusshoehe an der Stelle: ohne Decke ueber der Heightmap, mit Decke der freie Platz
    * naechst an {@code nahe}. Ohne freien Platz null.
    */
   static Integer frei(ClientLevel level, LevelChunk chunk, int x, int z, int nahe) {
      int unten = level.getMinY();
      if (!level.dimensionType().hasCeiling()) {
         int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
         return y > unten ? y : null;
      }
      int n = Math.min(level.dimensionType().logicalHeight(), level.getHeight());
      boolean[] fest = new boolean[n]; // Kollision ohne Fluessigkeit
      boolean[] leer = new boolean[n]; // weder Kollision noch Fluessigkeit
      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
      for (int i = 0; i < n; i++) {
         BlockState s = chunk.getBlockState(pos.set(x, unten + i, z));
         boolean kollision = !s.getCollisionShape(level, pos).isEmpty();
         boolean fluessig = !s.getFluidState().isEmpty();
         fest[i] = kollision && !fluessig;
         leer[i] = !kollision && !fluessig;
      }
      return frei(fest, leer, unten, nahe);
   }

   /** Die Wahl allein auf den Spaltenprofilen: fester Grund, zwei freie Bloecke darueber, naechst an {@code nahe}. */
   static Integer frei(boolean[] fest, boolean[] leer, int unten, int nahe) {
      Integer best = null;
      for (int i = 1; i + 1 < fest.length; i++) { // Grund, Fuss und Kopf
         if (fest[i - 1] && leer[i] && leer[i + 1]
               && (best == null || Math.abs(unten + i - nahe) < Math.abs(best - nahe))) {
            best = unten + i;
         }
      }
      return best;
   }

   /** Der Chunk am Ziel, null wenn er nicht geladen ist. */
   static LevelChunk chunk(ClientLevel level, int x, int z) {
      return level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
   }

   // ---- Zelle ----

   /** Liest die Hoehenquelle aus {@code map.json} des Satzes. */
   static Quelle quelle(Satz satz) {
      try {
         return quelle(
               JsonParser.parseString(
                           Files.readString(satz.ordner().resolve("map.json"), StandardCharsets.UTF_8))
                     .getAsJsonObject());
      } catch (IOException | RuntimeException e) {
         return null; // unlesbare map.json: keine Quelle
      }
   }

   /**
    * Liest die Hoehenquelle aus {@code map.json}, null wenn keine passt. Angenommen werden nur
    * {@code ../ground/{x}.{z}.bin} mit Zelle 1 oder {@code ../heights/{x}.{z}.bin} mit Zelle 4.
    */
   static Quelle quelle(JsonObject karte) {
      if (!karte.has("minY") || !karte.has("maxY")) {
         return null;
      }
      int min = karte.get("minY").getAsInt();
      int max = karte.get("maxY").getAsInt();
      if (muster(karte, "ground", "groundCell", 1)) {
         return new Quelle("ground", 1, min, max);
      }
      return muster(karte, "heights", "heightsCell", 4) ? new Quelle("heights", 4, min, max) : null;
   }

   /**
    * True wenn {@code feld} genau {@code ../feld/{x}.{z}.bin} ist <em>und</em> {@code zelle} den
    * Wert {@code kante} hat.
    */
   private static boolean muster(JsonObject karte, String feld, String zelle, int kante) {
      return karte.has(feld)
            && ("../" + feld + "/{x}.{z}.bin").equals(karte.get(feld).getAsString())
            && karte.has(zelle) && karte.get(zelle).getAsInt() == kante;
   }

   /** Die Adresse der Zelle, in der der Punkt liegt - <code>null</code> ohne Basis. */
   static URI uri(URI basis, Quelle q, int x, int z) {
      if (basis == null) {
         return null;
      }
      String b = basis.toString();
      return URI.create((b.endsWith("/") ? b : b + "/") + q.ordner() + "/"
            + Math.floorDiv(x, 512) + "." + Math.floorDiv(z, 512) + ".bin");
   }

   /**
    * Holt die Hoehenzelle vom Server und liest die Hoehe am Punkt heraus. Jeder Fehler endet in
    * {@code null}, und der Sprung schwebt. Laeuft nebenher.
    */
   static Integer hole(HttpClient client, URI uri, InetAddress spielserver, Duration frist,
         Quelle q, int x, int z) {
      try {
         Adresse.Urteil urteil = Adresse.pruefe(uri, spielserver);
         if (urteil != Adresse.Urteil.GUT) {
            throw new IOException(urteil.name());
         }
         HttpRequest anfrage = HttpRequest.newBuilder(uri).timeout(frist).GET().build();
         HttpResponse<byte[]> antwort =
               Laden.sende(client, anfrage, MAX_GEPACKT, Laden.Grund.NETZ, frist, uri.getPath());
         if (antwort.statusCode() != 200) {
            throw new IOException("HTTP " + antwort.statusCode());
         }
         return stehen(entpacke(antwort.body(), 2 * q.seite() * q.seite()), q, x, z);
      } catch (IOException | Laden.Fehler | RuntimeException e) {
         LOGGER.warn("Heroic Map: Höhe für den Teleport aus {} nicht geladen: {}", uri, e.getMessage());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      return null;
   }

   /** Zellen kommen deflate-gepackt - jede andere Laenge ist ein Fehler. */
   static byte[] entpacke(byte[] gepackt, int laenge) throws IOException {
      Inflater inflater = new Inflater();
      try {
         inflater.setInput(gepackt);
         byte[] aus = new byte[laenge];
         int n = 0;
         while (n < laenge && !inflater.finished()) {
            int k = inflater.inflate(aus, n, laenge - n);
            if (k == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
               break;
            }
            n += k;
         }
         if (n != laenge || !inflater.finished() && inflater.inflate(new byte[1]) > 0) {
            throw new IOException("nicht " + laenge + " Byte");
         }
         return aus;
      } catch (DataFormatException e) {
         throw new IOException(e);
      } finally {
         inflater.end();
      }
   }

   /** Die Fusshoehe am Punkt aus den 16-Bit-Hoehenwerten (little endian) - null ohne gueltigen Wert. */
   static Integer stehen(byte[] werte, Quelle q, int x, int z) {
      int i = 2 * (Math.floorMod(z, 512) / q.zelle() * q.seite() + Math.floorMod(x, 512) / q.zelle());
      short w = (short) ((werte[i] & 0xff) | (werte[i + 1] << 8));
      return w == OHNE || w < q.minY() || w > q.maxY() ? null : w + 1;
   }
}
