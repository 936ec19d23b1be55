package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Sagt, ob die F3-Anzeige gerade offen ist, und beachtet dabei die
 * Schließanimation von BetterF3, wenn es geladen ist.
 */
final class DebugBildschirm {

    private static final Logger LOGGER = LogUtils.getLogger();
    private DebugBildschirm() {}

    /** Feld der Schließanimation von BetterF3; null ohne BetterF3 oder nach einem Lesefehler. */
    private static Field schliesst =
            feld("me.cominixo.betterf3.utils.Utils", "closingAnimation");

    /** Offen, solange Minecraft die F3-Anzeige zeigt und BetterF3 sie nicht gerade schließt. */
    static boolean offen(Minecraft mc) {
        return mc.debugEntries.isOverlayVisible() && !schliesst();
    }

    /** Liest das Feld von BetterF3; schlägt das fehl, folgt die Anzeige fortan nur dem Spiel. */
    private static boolean schliesst() {
        var ziel = schliesst;
        if (ziel == null) return false;
        try {
            return ziel.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException ausserDienst) {
            LOGGER.warn("Heroic Map: BetterF3 nicht lesbar, \u201eBei F3\u201c folgt dem Spiel", ausserDienst);
            schliesst = null;
            return false;
        }
    }

    /**
     * Sucht ein öffentliches statisches boolean-Feld; null, wenn die Klasse
     * oder ein passendes Feld fehlt.
     */
    static Field feld(String klasse, String name) {
        Class<?> k;
        try {
            k = Class.forName(klasse, false, DebugBildschirm.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        try {
            var f = k.getField(name);
            if (f.getType() == boolean.class
                    && Modifier.isStatic(f.getModifiers())) {
                return f;
            }
        } catch (NoSuchFieldException | SecurityException ignoriert) {
            // wie ein unpassendes Feld: Warnung unten
        }
        LOGGER.warn("Heroic Map: {} ohne passendes Feld {}, \u201eBei F3\u201c folgt dem Spiel", klasse, name);
        return null;
    }
}
