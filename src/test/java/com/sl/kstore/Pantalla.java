/*
 * Helpers that open MainActivity under Robolectric, wait for its background work and read the
 * resulting screen: row texts, the empty-list text, the topmost dialog and the last started
 * activity. Every wait goes through esperar, a polling loop that drains the main looper on each
 * pass, so results posted from worker threads reach the UI before the condition is checked. boton
 * reads MainActivity's private adapter and its private filas list by reflection to map an
 * applicationId to a row, so renaming those fields breaks it. The print methods feed the console
 * output of the start run.
 */
package com.sl.kstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sl.kstore.ui.AppsAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the start and the tests read off Kstore's screen, and how they wait for it. */
final class Pantalla {

    private Pantalla() {
    }

    /** Runs the main thread's work until the condition holds, for 30 s at most. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The deadline is 30 000 ms of wall-clock time, because the work being waited on runs on
        // real threads.
        long limite = System.currentTimeMillis() + 30_000;
        while (true) {
            // This runs the tasks queued on the main looper, such as callbacks posted from network
            // threads; without it the condition could never change.
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds on the last pass
            // still returns normally.
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Kstore no terminó a tiempo");
            }
            // A 20 ms pause lets worker threads progress instead of spinning the loop.
            Thread.sleep(20);
        }
    }

    /** Starts MainActivity as the launcher does and waits for its catalog request to end. */
    static MainActivity abrir() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the launcher does.
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarCatalogo(actividad);
        return actividad;
    }

    static void esperarCatalogo(MainActivity actividad) throws InterruptedException {
        SwipeRefreshLayout swipe = actividad.findViewById(R.id.swipeRefresh);
        // The refresh indicator turning off is taken as the end of the catalog request, whether it
        // succeeded or failed.
        esperar(() -> !swipe.isRefreshing());
    }

    static List<View> filas(MainActivity actividad) {
        RecyclerView lista = actividad.findViewById(R.id.recyclerApps);
        List<View> filas = new ArrayList<>();
        // Only the children the RecyclerView has laid out are counted, not every adapter item, so
        // rows outside the laid-out area are missing.
        for (int i = 0; i < lista.getChildCount(); i++) {
            filas.add(lista.getChildAt(i));
        }
        return filas;
    }

    static String texto(View vista, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if it is absent.
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** The action button of the row that shows this applicationId's app. */
    @SuppressWarnings("unchecked")
    static View boton(MainActivity actividad, String applicationId) throws ReflectiveOperationException {
        List<AppsAdapter.Fila> filas = (List<AppsAdapter.Fila>) campo(campo(actividad, "adapter"), "filas");
        for (int i = 0; i < filas.size(); i++) {
            // The index in filas is used as the adapter position; findViewHolderForAdapterPosition
            // gives null for a row that is not laid out, which ends in a NullPointerException.
            if (filas.get(i).app.applicationId.equals(applicationId)) {
                RecyclerView lista = actividad.findViewById(R.id.recyclerApps);
                return lista.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.botonAccion);
            }
        }
        throw new AssertionError("Ninguna fila muestra " + applicationId);
    }

    static boolean descargando() {
        // A showing dialog counts as the download dialog only when its window contains the
        // barraProgreso view.
        return dialogo() != null && dialogo().findViewById(R.id.barraProgreso) != null;
    }

    /** Waits until no download dialog shows. */
    static void esperarDescarga() throws InterruptedException {
        esperar(() -> !descargando());
    }

    static Object campo(Object objeto, String nombre) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses, and throws
        // NoSuchFieldException otherwise.
        Field campo = objeto.getClass().getDeclaredField(nombre);
        campo.setAccessible(true);
        return campo.get(objeto);
    }

    /** The dialog on top, or null when none shows. */
    static Dialog dialogo() {
        // getLatestDialog keeps returning the last dialog even after it was dismissed, hence the
        // isShowing check.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo != null && dialogo.isShowing() ? dialogo : null;
    }

    static String titulo(Dialog dialogo) {
        // Uses the appcompat alertTitle id, so this works only for appcompat AlertDialogs.
        return texto(dialogo.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    static String mensaje(Dialog dialogo) {
        return texto(dialogo.getWindow().getDecorView(), android.R.id.message);
    }

    static void imprimir(MainActivity actividad) {
        for (View fila : filas(actividad)) {
            System.out.println("[" + texto(fila, R.id.botonAccion) + "] " + texto(fila, R.id.textoNombre)
                    + " | " + texto(fila, R.id.textoDescripcion) + " | " + texto(fila, R.id.textoVersion));
        }
        if (actividad.findViewById(R.id.textoVacio).getVisibility() == View.VISIBLE) {
            System.out.println(texto(actividad.findViewById(android.R.id.content), R.id.textoVacio));
        }
        imprimirDialogoEIntent(actividad);
    }

    /** Prints the dialog on top and the activity started last, if any. */
    static void imprimirDialogoEIntent(MainActivity actividad) {
        Dialog dialogo = dialogo();
        if (dialogo != null) {
            System.out.println("Diálogo: " + titulo(dialogo) + " | " + mensaje(dialogo));
        }
        // Robolectric removes the intent it returns here, so a later call, from a test or a second
        // print, no longer sees it.
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        if (intent != null) {
            System.out.println("Actividad iniciada: " + intent.getAction() + " " + intent.toUri(0));
        }
    }
}
