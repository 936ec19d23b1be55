package com.caltetor.heroicmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Laden aus dem Netz mit Grenzen für Größe und Zeit, und das Löschen ganzer Bäume von der Platte.
 */
final class Laden {

    private Laden() {}

    /** Woran ein Laden scheiterte. */
    enum Grund {
        /** Netz, Server oder Antwort taugten nicht. */
        NETZ,
        /** Die Antwort war größer als erlaubt. */
        GROESSE,
        /** Die Frist lief ab. */
        ZEIT
    }

    /** Ein gescheitertes Laden mit seinem Grund. */
    static final class Fehler extends Exception {
        private static final long serialVersionUID = 1L;
        Fehler(Grund grund, String text) {
            super(grund + ": " + text);
        }
    }

    /** Eine Karte auf der Platte: ihr Baum, ihr Satz (null, wenn unvollständig) und ihre Größe. */
    record AufPlatte(Path ordner, Satz satz, long bytes) {
    }

    /**
     * Schickt die Anfrage und liest höchstens {@code max} Bytes, alles in der Frist.
     *
     * @param wofuer wofür geladen wird, für die Meldung
     */
    static HttpResponse<byte[]> sende(HttpClient client, HttpRequest anfrage, int max, Grund grund, Duration frist,
                                      String wofuer) throws Fehler, InterruptedException {
        CompletableFuture<HttpResponse<byte[]>> antwort = client.sendAsync(anfrage, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(r -> {
                    try (InputStream rumpf = r.body()) {
                        byte[] b = rumpf.readNBytes(max + 1);
                        return new Antwort(r, b);
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                });
        try {
            HttpResponse<byte[]> r = antwort.get(frist.toMillis(), TimeUnit.MILLISECONDS);
            if (r.body().length > max) {
                throw new Fehler(Grund.GROESSE, wofuer + ": größer als " + max + " Bytes");
            }
            return r;
        } catch (TimeoutException e) {
            antwort.cancel(true);
            throw new Fehler(Grund.ZEIT, wofuer + ": keine Antwort in " + frist.toSeconds() + " s");
        } catch (ExecutionException e) {
            Throwable u = e.getCause() instanceof java.io.UncheckedIOException x ? x.getCause() : e.getCause();
            throw new Fehler(grund, wofuer + ": " + u);
        }
    }

    /** Eine Antwort mit dem gelesenen Rumpf. */
    private record Antwort(HttpResponse<InputStream> roh, byte[] body) implements HttpResponse<byte[]> {
        @Override public int statusCode() { return roh.statusCode(); }
        @Override public HttpRequest request() { return roh.request(); }
        @Override public java.util.Optional<HttpResponse<byte[]>> previousResponse() { return java.util.Optional.empty(); }
        @Override public java.net.http.HttpHeaders headers() { return roh.headers(); }
        @Override public java.util.Optional<javax.net.ssl.SSLSession> sslSession() { return roh.sslSession(); }
        @Override public java.net.URI uri() { return roh.uri(); }
        @Override public HttpClient.Version version() { return roh.version(); }
    }

    /** Löscht den Ordner samt Inhalt; fehlt er, ist nichts zu tun. */
    static void loesche(Path ordner) throws IOException {
        if (!Files.exists(ordner, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(ordner, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path datei, BasicFileAttributes a) throws IOException {
                Files.delete(datei);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path o, IOException e) throws IOException {
                if (e != null) throw e;
                Files.delete(o);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
