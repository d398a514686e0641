/*
 * Tests of the rules beneath the screens, called directly rather than through MainActivity: how an
 * app's state follows from its installed version, how the catalog parser treats bad input, how the
 * sha256 and certificate checks compare, and how the installer and downloader end their failure
 * and cancel paths. Robolectric provides the Context and Activity these classes need. The download
 * test runs its own raw socket server on a free loopback port, so no HTTPS catalog server is
 * involved.
 */
package com.sl.kstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sl.kstore.datos.AppDelCatalogo;
import com.sl.kstore.datos.CatalogoParser;
import com.sl.kstore.instalar.Descargador;
import com.sl.kstore.instalar.Instalador;
import com.sl.kstore.logica.EstadoDeApp;
import com.sl.kstore.seguridad.Verificador;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The rules and error paths that Kstore's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    /**
     * The standard SHA-256 test vector for the three bytes "abc", written as lowercase hex.
     */
    private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();

    @Test
    public void estadoSegunLaVersionInstalada() {
        AppDelCatalogo nativa = CatalogoParser.parsear("{\"apps\": [{\"applicationId\": \"a\", \"versionCode\": 5}]}").get(0);
        AppDelCatalogo web = CatalogoParser.parsear("{\"apps\": [{\"applicationId\": \"w\", \"tipo\": \"web\"}]}").get(0);

        // A web entry is ES_WEB whatever the installed version, here 1.
        assertEquals(EstadoDeApp.ES_WEB, EstadoDeApp.decidir(web, 1));
        // No installed version (null) gives NO_INSTALADA; a lower one (4 against 5) gives
        // ACTUALIZABLE; an equal or higher one gives AL_DIA, so a downgrade is never offered.
        assertEquals(EstadoDeApp.NO_INSTALADA, EstadoDeApp.decidir(nativa, null));
        assertEquals(EstadoDeApp.ACTUALIZABLE, EstadoDeApp.decidir(nativa, 4));
        assertEquals(EstadoDeApp.AL_DIA, EstadoDeApp.decidir(nativa, 5));
        assertEquals(EstadoDeApp.AL_DIA, EstadoDeApp.decidir(nativa, 6));
    }

    @Test
    public void parserDescartaLoIlegibleYLasEntradasSinId() {
        // Unreadable text, null, and an apps value that is not an array all give an empty list
        // rather than an exception.
        assertTrue(CatalogoParser.parsear("<html>no es json</html>").isEmpty());
        assertTrue(CatalogoParser.parsear(null).isEmpty());
        assertTrue(CatalogoParser.parsear("{\"apps\": 3}").isEmpty());

        // Of these five entries, the one without applicationId, the bare number 5 and the empty
        // applicationId are dropped, leaving a and b in their original order.
        List<AppDelCatalogo> apps = CatalogoParser.parsear("{\"apps\": [{\"nombre\": \"sin id\"}, 5,"
                + " {\"applicationId\": \"\"}, {\"applicationId\": \"a\", \"nombre\": null, \"versionCode\": \"12\","
                + " \"bytes\": null}, {\"applicationId\": \"b\", \"versionCode\": \"doce\"}]}");
        assertEquals(2, apps.size());
        AppDelCatalogo a = apps.get(0);
        assertEquals("a", a.applicationId);
        assertNull(a.nombre);
        assertNull(a.url);
        // The string "12" is read as the number 12, while the null bytes becomes 0.
        assertEquals(12, a.versionCode);
        assertEquals(0, a.bytes);
        // A versionCode that is not a number, "doce", becomes 0 instead of dropping the entry.
        assertEquals(0, apps.get(1).versionCode);
    }

    @Test
    public void sha256SinDistinguirMayusculas() throws Exception {
        File fichero = temporal.newFile();
        Files.writeString(fichero.toPath(), "abc");

        assertEquals(SHA256_ABC, Verificador.sha256DeFichero(fichero));
        // The hex comparison ignores case; a wrong hash, an empty expected value and a missing
        // file all give false without throwing.
        assertTrue(Verificador.coincideSha256(fichero, SHA256_ABC.toUpperCase()));
        assertFalse(Verificador.coincideSha256(fichero, SHA256_ABC.replace('b', 'c')));
        assertFalse(Verificador.coincideSha256(fichero, ""));
        assertFalse(Verificador.coincideSha256(new File(fichero + ".falta"), SHA256_ABC));
    }

    @Test
    public void certificadoSoloSiCoincide() {
        // The certificate comparison also ignores case, but a null or empty expected value never
        // matches, not even "" against "".
        assertTrue(Verificador.certificadoEsperado("AB12", "ab12"));
        assertFalse(Verificador.certificadoEsperado("ab12", "ab13"));
        assertFalse(Verificador.certificadoEsperado(null, "ab12"));
        assertFalse(Verificador.certificadoEsperado("", ""));
    }

    @Test
    public void instaladorBorraElApkSiElSha256NoCoincide() throws Exception {
        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(actividad.getCacheDir(), "a-1.apk");
        Files.writeString(apk.toPath(), "abc");
        AtomicReference<String> motivo = new AtomicReference<>();

        // motivo is read right after this call with no waiting, so the test expects the callback
        // to run before verificarEInstalar returns.
        Instalador.verificarEInstalar(actividad, apk, SHA256_ABC.replace('b', 'c'), new Instalador.Resultado() {
            @Override
            public void onListoParaInstalar(Intent intentInstalacion) {
                motivo.set("instalable");
            }

            @Override
            public void onFalloVerificacion(String mensaje) {
                motivo.set(mensaje);
            }
        });

        assertEquals("El fichero descargado no coincide con el catálogo (el sha256 no coincide).", motivo.get());
        // A file that fails verification is deleted, so it cannot be installed later.
        assertFalse(apk.exists());
    }

    @Test
    public void cancelarDetieneLaDescargaYBorraLaParte() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        Descargador descargador = new Descargador();
        File destino = descargador.ficheroDestino(contexto, "com.ejemplo.app", 42);
        // The destination is cacheDir/apks/<applicationId>-<versionCode>.apk, here
        // com.ejemplo.app-42.apk.
        assertEquals(new File(contexto.getCacheDir(), "apks/com.ejemplo.app-42.apk"), destino);

        // A server that sends the start of a large APK and then stalls.
        try (ServerSocket lento = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 takes a free port, and a backlog of 1 is enough for the single download
            // connection.
            new Thread(() -> {
                try {
                    Socket conexion = lento.accept();
                    OutputStream salida = conexion.getOutputStream();
                    // The header promises 100000 bytes but only the 5 bytes of "parte" follow, and
                    // the connection stays open, so the client's next read blocks.
                    salida.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nparte".getBytes(StandardCharsets.UTF_8));
                    salida.flush();
                } catch (Exception ignorada) {
                    // The test fails on its own if nothing arrives.
                }
            }).start();
            // parte opens at the first progress report, fin at any final callback: completed,
            // error or cancelled.
            CountDownLatch parte = new CountDownLatch(1);
            CountDownLatch fin = new CountDownLatch(1);
            AtomicReference<String> resultado = new AtomicReference<>();

            // descargar returns at once and reports from another thread, hence the latches.
            descargador.descargar(contexto, "http://localhost:" + lento.getLocalPort() + "/grande.apk",
                    "com.ejemplo.app", 42, new Descargador.Progreso() {
                        @Override
                        public void onProgreso(long descargados, long totalBytes) {
                            resultado.set(descargados + "/" + totalBytes);
                            parte.countDown();
                        }

                        @Override
                        public void onCompletado(File fichero) {
                            terminar("completado");
                        }

                        @Override
                        public void onError(String mensaje) {
                            terminar(mensaje);
                        }

                        @Override
                        public void onCancelado() {
                            terminar("cancelado");
                        }

                        private void terminar(String como) {
                            resultado.set(como);
                            fin.countDown();
                        }
                    });
            assertTrue(parte.await(20, TimeUnit.SECONDS));
            // 5 bytes read of the 100000 that Content-Length announced.
            assertEquals("5/100000", resultado.get());
            // The partial file is written to disk while the download runs.
            assertTrue(destino.exists());
            // cancelar is called while the download is blocked on the stalled stream; the result
            // must be onCancelado with the partial file removed.
            descargador.cancelar();

            assertTrue(fin.await(20, TimeUnit.SECONDS));
            assertEquals("cancelado", resultado.get());
            assertFalse(destino.exists());
        }
    }
}
