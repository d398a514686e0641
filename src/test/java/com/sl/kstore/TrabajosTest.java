/*
 * End-to-end tests of the app's jobs: each test serves a catalog folder over HTTPS on this
 * machine, either the sample folder named by the kstore.catalogo property or a temporary folder
 * filled by entrada, opens MainActivity and checks the rows, dialogs and started intents that
 * follow. Installed packages are faked through ShadowPackageManager. The servidor field is shared
 * by the abrir helper and @After, which stops whichever server is still running. MainActivity's
 * static seConsultoActualizacionPropia flag is set before every test so the self-update offer
 * stays hidden, and only actualizacionPropiaSeOfreceUnaVezYDescarga clears it.
 */
package com.sl.kstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.sl.kstore.datos.CatalogoCliente;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import stubs.ServidorCatalogo;

/** Kstore's jobs, run through MainActivity against the catalog stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class TrabajosTest {

    /**
     * Paths.get throws NullPointerException when the kstore.catalogo property is unset, which
     * fails the whole class at load.
     */
    private static final Path MUESTRA = Paths.get(System.getProperty("kstore.catalogo"));

    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();

    /**
     * Set by abrir, or directly in cerrarLaPantallaDetieneLoQueEsperaba; a test that stops the
     * server itself sets it to null.
     */
    private ServidorCatalogo servidor;

    @Before
    public void antes() throws Exception {
        // The own update is offered once per process; only actualizacionPropiaSeOfreceUnaVezYDescarga asks again.
        actualizacionConsultada(true);
    }

    @After
    public void despues() {
        // Null when no server was started or the test already stopped it, so stop is not called
        // twice.
        if (servidor != null) {
            servidor.detener();
        }
    }

    @Test
    public void catalogoMuestraUnaFilaPorApp() throws Exception {
        MainActivity actividad = abrir(MUESTRA);

        List<View> filas = Pantalla.filas(actividad);
        assertEquals(3, filas.size());
        // Button text and tint follow the state: Instalar and Actualizar use md_primary, Abrir
        // uses md_secondary_container. The version line is "v" + versionName + " · " + the size in
        // MB with a decimal comma; the web row has none.
        comprobarFila(filas.get(0), "Notas", "Notas rápidas sin conexión", "v2.3 · 0,0 MB", "Instalar", R.color.md_primary);
        comprobarFila(filas.get(1), "Portal Ejemplosoft", "La web de clientes", "", "Abrir", R.color.md_secondary_container);
        comprobarFila(filas.get(2), "Kstore", "La tienda de apps de Ejemplosoft", "v1.1 · 0,0 MB", "Actualizar", R.color.md_primary);
        assertEquals(View.GONE, actividad.findViewById(R.id.textoVacio).getVisibility());
        assertNull(Pantalla.dialogo());
    }

    @Test
    public void catalogoVacioMuestraTextoVacio() throws Exception {
        // The empty temporary folder gives a catalog whose apps array is empty.
        MainActivity actividad = abrir(temporal.getRoot().toPath());

        assertTrue(Pantalla.filas(actividad).isEmpty());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.textoVacio).getVisibility());
    }

    @Test
    public void filaSinNombreNiVersionNiTamano() throws Exception {
        // Without a name the row shows the applicationId; 1572864 bytes / 1048576 = 1.5, shown as
        // "1,5 MB" with no version part.
        entrada("com.ejemplo.a", ", \"bytes\": 1572864");
        // With no bytes field the size part is left out and only "v1.2" shows, while the sample's
        // tiny files still show "0,0 MB".
        entrada("com.ejemplo.b", ", \"nombre\": \"B\", \"versionName\": \"1.2\"");
        MainActivity actividad = abrir(temporal.getRoot().toPath());

        List<View> filas = Pantalla.filas(actividad);
        comprobarFila(filas.get(0), "com.ejemplo.a", "", "1,5 MB", "Instalar", R.color.md_primary);
        comprobarFila(filas.get(1), "B", "", "v1.2", "Instalar", R.color.md_primary);
    }

    @Test
    public void recargaTraeElCatalogoYUnFalloConservaLasFilas() throws Exception {
        // Entries are named after their applicationId, and the server sorts file names, so rows
        // come in that order.
        entrada("com.ejemplo.a", "");
        MainActivity actividad = abrir(temporal.getRoot().toPath());
        assertEquals(1, Pantalla.filas(actividad).size());

        entrada("com.ejemplo.b", "");
        // The server lists its folder on each request, so the entry written after opening appears
        // on refresh.
        deslizar(actividad);
        assertEquals(2, Pantalla.filas(actividad).size());

        // With the server stopped, the next refresh fails; the rows already loaded stay and no
        // error dialog is shown.
        servidor.detener();
        servidor = null;
        deslizar(actividad);
        assertEquals(2, Pantalla.filas(actividad).size());
        assertNull(Pantalla.dialogo());
    }

    @Test
    public void falloSinFilasMuestraElError() throws Exception {
        // No server is started here, so the catalog request fails with no rows loaded and an error
        // dialog naming the catalog host appears.
        MainActivity actividad = Pantalla.abrir();

        Dialog dialogo = Pantalla.dialogo();
        assertEquals(actividad.getString(R.string.titulo_error_catalogo), Pantalla.titulo(dialogo));
        assertTrue(Pantalla.mensaje(dialogo).contains("apps.ejemplosoft.example"));
    }

    @Test
    public void instalarDescargaYVerificaElApk() throws Exception {
        MainActivity actividad = abrir(MUESTRA);

        Pantalla.boton(actividad, "com.ejemplosoft.notas").performClick();
        Dialog descarga = Pantalla.dialogo();
        assertEquals(actividad.getString(R.string.titulo_descargando, "Notas"), Pantalla.titulo(descarga));
        // Waits until the dialog holding the progress bar is no longer showing.
        Pantalla.esperarDescarga();

        // The closed download dialog still holds its last progress text, "0,0 / 0,0 MB" for the
        // sample's tiny file.
        assertEquals("0,0 / 0,0 MB", Pantalla.texto(descarga.getWindow().getDecorView(), R.id.textoProgreso));
        Dialog dialogo = Pantalla.dialogo();
        assertEquals(actividad.getString(R.string.titulo_error_verificacion), Pantalla.titulo(dialogo));
        // The sha256 of the catalog matched; the signing certificate stays in force.
        assertEquals("El certificado de firma del APK no es el de Ejemplosoft.", Pantalla.mensaje(dialogo));
        // The rejected APK, at cacheDir/apks/<applicationId>-<versionCode>.apk, is removed.
        assertFalse(new File(actividad.getCacheDir(), "apks/com.ejemplosoft.notas-7.apk").exists());
        // No install intent was started after the failed verification.
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void errorDelServidorEnLaDescarga() throws Exception {
        // No falta.apk lies in the folder, so the server answers 404 for that url.
        entrada("com.ejemplo.a", ", \"url\": \"https://apps.ejemplosoft.example/apks/falta.apk\"");
        MainActivity actividad = abrir(temporal.getRoot().toPath());

        Pantalla.boton(actividad, "com.ejemplo.a").performClick();
        Pantalla.esperarDescarga();

        Dialog dialogo = Pantalla.dialogo();
        assertEquals(actividad.getString(R.string.titulo_error_descarga), Pantalla.titulo(dialogo));
        // The error message is built from the HTTP status code.
        assertEquals("El servidor respondió 404", Pantalla.mensaje(dialogo));
    }

    @Test
    public void abrirAppInstalada() throws Exception {
        // Installed with versionCode 7, the version the sample lists for this entry, so the row is
        // up to date and offers Abrir.
        instalar("com.ejemplosoft.notas", 7, true);
        MainActivity actividad = abrir(MUESTRA);

        comprobarFila(Pantalla.filas(actividad).get(0), "Notas", "Notas rápidas sin conexión", "v2.3 · 0,0 MB", "Abrir",
                R.color.md_secondary_container);
        Pantalla.boton(actividad, "com.ejemplosoft.notas").performClick();

        // Opening an installed app starts an ACTION_MAIN intent aimed at a component of that
        // package.
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("com.ejemplosoft.notas", intent.getComponent().getPackageName());
    }

    @Test
    public void abrirWeb() throws Exception {
        MainActivity actividad = abrir(MUESTRA);

        Pantalla.boton(actividad, "com.ejemplosoft.portal").performClick();

        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A web entry opens its urlWeb with ACTION_VIEW instead of launching a package.
        assertEquals("https://portal.ejemplosoft.example/", intent.getDataString());
    }

    @Test
    public void abrirSinDestinoMuestraError() throws Exception {
        // Installed without a launcher activity, so no MAIN/LAUNCHER activity exists for this
        // package.
        instalar("com.ejemplo.sinlanzador", 1, false);
        entrada("com.ejemplo.sinlanzador", ", \"nombre\": \"Sin lanzador\", \"versionCode\": 1");
        entrada("com.ejemplo.web", ", \"tipo\": \"web\", \"nombre\": \"Web\"");
        entrada("com.ejemplo.web2", ", \"tipo\": \"web\", \"nombre\": \"Web 2\", \"urlWeb\": \"portal.ejemplosoft.example\"");
        // checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
        // when nothing resolves the intent, which drives the app's error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity actividad = abrir(temporal.getRoot().toPath());

        Pantalla.boton(actividad, "com.ejemplo.sinlanzador").performClick();
        // Each of these error dialogs takes its title from the row's app name.
        assertEquals("Sin lanzador", Pantalla.titulo(Pantalla.dialogo()));
        assertEquals("No se pudo abrir la aplicación instalada.", Pantalla.mensaje(Pantalla.dialogo()));
        // This web entry has no urlWeb at all.
        Pantalla.boton(actividad, "com.ejemplo.web").performClick();
        assertEquals("Web", Pantalla.titulo(Pantalla.dialogo()));
        assertEquals("Esta app no tiene una URL configurada.", Pantalla.mensaje(Pantalla.dialogo()));
        // No installed app handles a URL without a scheme.
        Pantalla.boton(actividad, "com.ejemplo.web2").performClick();
        assertEquals("Web 2", Pantalla.titulo(Pantalla.dialogo()));
        // The intent for the URL without a scheme was never recorded as started.
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void cerrarLaPantallaDetieneLoQueEsperaba() throws Exception {
        // Closed before the catalog request fails (the main thread runs nothing in between): no error dialog.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        // No server runs, so the only call on the shared OkHttp dispatcher is the doomed catalog
        // request; the wait ends once it has finished.
        Pantalla.esperar(() -> CatalogoCliente.clienteCatalogo().dispatcher().runningCallsCount() == 0);
        assertNull(Pantalla.dialogo());

        // Closed while the APK downloads from a server that sends nothing: the download stops.
        try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Nothing ever accepts or answers on this socket, so the APK download stays blocked.
            entrada("com.ejemplo.a", ", \"url\": \"http://localhost:" + mudo.getLocalPort() + "/a.apk\"");
            // Started directly rather than through abrir, because this test needs the
            // ActivityController to take the activity down.
            servidor = ServidorCatalogo.iniciar(temporal.getRoot().toPath());
            ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
            Pantalla.esperarCatalogo(controlador.get());
            Pantalla.boton(controlador.get(), "com.ejemplo.a").performClick();
            // The worker thread is found by its name; get() throws NoSuchElementException if the
            // click has not started a thread of that name yet.
            Thread descarga = Thread.getAllStackTraces().keySet().stream()
                    .filter(hilo -> hilo.getName().equals("kstore-descarga")).findFirst().get();
            controlador.pause().stop().destroy();
            // The join waits up to 10 s, then the thread must have ended because the activity was
            // destroyed.
            descarga.join(10_000);
            assertFalse(descarga.isAlive());
            // Drains callbacks that the stopped download may have posted, before checking that no
            // dialog appeared.
            ShadowLooper.idleMainLooper();
            assertNull(Pantalla.dialogo());
        }
    }

    @Test
    public void actualizacionPropiaSeOfreceUnaVezYDescarga() throws Exception {
        // Clearing the flag makes this MainActivity start query the self-update.
        actualizacionConsultada(false);
        MainActivity actividad = abrir(MUESTRA);

        Dialog oferta = Pantalla.dialogo();
        assertEquals(actividad.getString(R.string.titulo_actualizacion_kstore), Pantalla.titulo(oferta));
        // "1.1" is the versionName of the sample's own entry, the one its row offers to update.
        assertEquals(actividad.getString(R.string.mensaje_actualizacion_kstore, "1.1"), Pantalla.mensaje(oferta));
        ((AlertDialog) oferta).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button so the download dialog can appear.
        ShadowLooper.idleMainLooper();
        assertEquals(actividad.getString(R.string.titulo_descargando, "Kstore"), Pantalla.titulo(Pantalla.dialogo()));
        Pantalla.esperarDescarga();
        // The sample APK fails verification here as it does in instalarDescargaYVerificaElApk.
        assertEquals(actividad.getString(R.string.titulo_error_verificacion), Pantalla.titulo(Pantalla.dialogo()));

        Dialog ultimo = Pantalla.dialogo();
        Pantalla.abrir();
        // The second start created no dialog at all, not even the offer, because the static flag
        // is now set for the rest of the process.
        assertSame(ultimo, ShadowDialog.getLatestDialog());
    }

    private static void instalar(String applicationId, int versionCode, boolean conLanzador) {
        PackageInfo info = new PackageInfo();
        info.packageName = applicationId;
        // setLongVersionCode is the version that EstadoDeApp compares against the catalog's
        // versionCode.
        info.setLongVersionCode(versionCode);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        if (conLanzador) {
            ComponentName actividad = new ComponentName(applicationId, applicationId + ".Principal");
            IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
            filtro.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity and its MAIN/LAUNCHER filter let a launcher query for this package find
            // an activity; without them the package is installed but cannot be opened.
            pm.addActivityIfNotPresent(actividad);
            pm.addIntentFilterForActivity(actividad, filtro);
        }
    }

    /** Serves that catalog folder and starts MainActivity. */
    private MainActivity abrir(Path carpeta) throws Exception {
        // The field is overwritten, so @After only stops the last server started by the test.
        servidor = ServidorCatalogo.iniciar(carpeta);
        return Pantalla.abrir();
    }

    /** A catalog entry of the stand-in, named after its applicationId so that entries keep their order. */
    private void entrada(String applicationId, String campos) throws Exception {
        // campos is pasted raw after the id, so it must be empty or start with a comma;
        // entrada("x", ", \"nombre\": \"B\"") writes {"applicationId": "x", "nombre": "B"} to
        // x.json.
        Files.writeString(temporal.getRoot().toPath().resolve(applicationId + ".json"),
                "{\"applicationId\": \"" + applicationId + "\"" + campos + "}");
    }

    /** What a swipe down on the list ends in: the refresh listener that MainActivity registered. */
    private static void deslizar(MainActivity actividad) throws Exception {
        // The private mListener field of SwipeRefreshLayout is read by reflection and its
        // onRefresh called directly, skipping the touch gesture, then the catalog wait runs.
        SwipeRefreshLayout swipe = actividad.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) Pantalla.campo(swipe, "mListener")).onRefresh();
        Pantalla.esperarCatalogo(actividad);
    }

    private static void comprobarFila(View fila, String nombre, String descripcion, String version,
                                      String boton, int color) {
        assertEquals(nombre, Pantalla.texto(fila, R.id.textoNombre));
        assertEquals(descripcion, Pantalla.texto(fila, R.id.textoDescripcion));
        assertEquals(version, Pantalla.texto(fila, R.id.textoVersion));
        MaterialButton accion = fila.findViewById(R.id.botonAccion);
        assertEquals(boton, accion.getText().toString());
        // The tint is checked through its default color, resolved from the same color resource as
        // the expected value.
        assertEquals(ContextCompat.getColor(fila.getContext(), color),
                accion.getBackgroundTintList().getDefaultColor());
    }

    private static void actualizacionConsultada(boolean consultada) throws Exception {
        // The flag is static, so its value outlives each MainActivity instance and would leak
        // between tests without this reset.
        Field bandera = MainActivity.class.getDeclaredField("seConsultoActualizacionPropia");
        bandera.setAccessible(true);
        bandera.set(null, consultada);
    }
}
