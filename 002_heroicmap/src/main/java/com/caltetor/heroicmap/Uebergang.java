package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;

/**
 * {@code <datenwurzel>/server.txt} merkt je Server-Adresse, Welt-Hash und Server einen Kartennamen,
 * der beim naechsten Mal einmal herausgegeben wird. Eine Zeile je Eintrag:
 * {@code <Adressschluessel> <Hash hex> <Server> <Kartenname>}.
 */
final class Uebergang {

   private static final Logger LOGGER = LogUtils.getLogger();

   /** Dateiname im Datenordner - Klartext. */
   static final String DATEI = "server.txt";

   private Uebergang() {
   }

   // ---- Merken ----

   /**
    * Merkt den Kartennamen, es sei denn, er gleicht dem Server. Alte Zeilen mit demselben
    * Schluessel werden ersetzt.
    */
   static void merke(Path wurzel, String adresse, long hash, String besucher, String karte) {
      if (karte.equals(besucher)) {
         return;
      }
      String vorn = schluessel(adresse, hash, besucher);
      List<String> neu = new ArrayList<>();
      for (String zeile : zeilen(wurzel)) {
         if (!zeile.startsWith(vorn)) {
            neu.add(zeile);
         }
      }
      neu.add(vorn + karte);
      schreibe(wurzel, neu);
   }

   /**
    * Gibt den gemerkten Kartennamen einmal heraus und loescht dessen Zeile; ohne gueltigen Eintrag
    * kommt null.
    */
   static String einmal(Path wurzel, String adresse, long hash, String besucher) {
      String vorn = schluessel(adresse, hash, besucher);
      String karte = null;
      List<String> neu = new ArrayList<>();
      for (String zeile : zeilen(wurzel)) {
         if (zeile.startsWith(vorn)) {
            // Kartenname aus der Datei erst pruefen
            karte = Kartenname.gueltig(zeile.substring(vorn.length()));
         } else {
            neu.add(zeile);
         }
      }
      if (karte != null) {
         schreibe(wurzel, neu);
      }
      return karte;
   }

   /** Adressschluessel, Hash und Server samt abschliessendem Leerzeichen - danach folgt der Kartenname. */
   private static String schluessel(String adresse, long hash, String besucher) {
      return Servername.schluessel(adresse) + " " + HexFormat.of().toHexDigits(hash)
            + " " + besucher + " ";
   }

   private static List<String> zeilen(Path wurzel) {
      Path datei = wurzel.resolve(DATEI);
      try {
         return Files.exists(datei) ? Files.readAllLines(datei, StandardCharsets.UTF_8) : List.of();
      } catch (IOException e) {
         return List.of();
      }
   }

   /** Schreibt die Zeilen - Fehler werden nur gemeldet; eine Datei, die sich nicht lesen liess, bleibt. */
   private static void schreibe(Path wurzel, List<String> zeilen) {
      try {
         Files.createDirectories(wurzel);
         if (Files.exists(wurzel.resolve(DATEI))) {
            Files.readAllLines(wurzel.resolve(DATEI), StandardCharsets.UTF_8);
         }
         Files.write(wurzel.resolve(DATEI), zeilen, StandardCharsets.UTF_8);
      } catch (IOException e) {
         LOGGER.warn("Heroic Map: {} nicht geschrieben", wurzel.resolve(DATEI), e);
      }
   }
}
