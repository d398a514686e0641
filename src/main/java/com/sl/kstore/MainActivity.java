/*
 * Shows the catalog as a list and runs each row's action: open a web link, launch the installed
 * app, or download and install. cargarCatalogo fetches the JSON through CatalogoCliente, parses
 * it, and hands it to mostrarCatalogo on the UI thread. mostrarCatalogo pairs each entry with its
 * installed versionCode to choose an EstadoDeApp per row, then checks once per process whether
 * Kstore itself has a newer build. A download goes through Descargador with a progress dialog,
 * then through Instalador for the hash check and install intent. Fields descargaEnCurso and
 * dialogoDescarga are shared with onDestroy.
 */
package com.sl.kstore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sl.kstore.datos.AppDelCatalogo;
import com.sl.kstore.datos.CatalogoCliente;
import com.sl.kstore.datos.CatalogoParser;
import com.sl.kstore.instalar.Descargador;
import com.sl.kstore.instalar.Instalador;
import com.sl.kstore.logica.EstadoDeApp;
import com.sl.kstore.ui.AppsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla principal de Kstore: muestra las apps del catálogo y permite
 * descargar/actualizar/abrir cada una.
 */
public class MainActivity extends AppCompatActivity {

    // Bandera estática: se conserva mientras vive el proceso, de modo que
    // la actualización propia solo se consulta una vez.
    private static volatile boolean seConsultoActualizacionPropia = false;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerApps;
    private TextView textoVacio;
    private AppsAdapter adapter;
    // The download started last and its dialog, which onDestroy cancels and closes.
    private Descargador descargaEnCurso;
    private AlertDialog dialogoDescarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerApps = findViewById(R.id.recyclerApps);
        textoVacio = findViewById(R.id.textoVacio);

        // Each row's button calls back with its app and the state chosen when the list was built,
        // so clicks route through onClicBoton.
        adapter = new AppsAdapter(this::onClicBoton);
        recyclerApps.setLayoutManager(new LinearLayoutManager(this));
        recyclerApps.setAdapter(adapter);

        // A pull-to-refresh repeats the same fetch, rebuilding every row and re-reading installed
        // versions.
        swipeRefresh.setOnRefreshListener(this::cargarCatalogo);
        cargarCatalogo();
    }

    @Override
    protected void onDestroy() {
        if (descargaEnCurso != null) {
            descargaEnCurso.cancelar();
            dialogoDescarga.dismiss();
        }
        super.onDestroy();
    }

    private void cargarCatalogo() {
        // The spinner stays on until mostrarCatalogo or onError turns it off.
        swipeRefresh.setRefreshing(true);
        CatalogoCliente.obtenerCatalogo(new CatalogoCliente.CallbackCatalogo() {
            @Override
            public void onExito(String json) {
                // Parsing happens on whatever thread delivers onExito; only the view update is
                // posted to the UI thread.
                List<AppDelCatalogo> lista = CatalogoParser.parsear(json);
                runOnUiThread(() -> mostrarCatalogo(lista));
            }

            @Override
            public void onError(String mensaje) {
                runOnUiThread(() -> {
                    // After onDestroy this screen can show no dialog.
                    if (isDestroyed()) {
                        return;
                    }
                    swipeRefresh.setRefreshing(false);
                    // An error dialog appears only when no rows are shown yet, so a failed refresh
                    // keeps the previous list without interrupting the user.
                    if (adapter.tamano() == 0) {
                        mostrarError(getString(R.string.titulo_error_catalogo), mensaje);
                    }
                });
            }
        });
    }

    private void mostrarCatalogo(@NonNull List<AppDelCatalogo> lista) {
        // A catalog that arrives after onDestroy is dropped, so the own update is offered on the
        // screen that replaces this one.
        if (isDestroyed()) {
            return;
        }
        swipeRefresh.setRefreshing(false);
        List<AppsAdapter.Fila> filas = new ArrayList<>();
        for (AppDelCatalogo app : lista) {
            // Null here means the package is not installed, which EstadoDeApp.decidir uses to pick
            // NO_INSTALADA.
            Integer versionInstalada = obtenerVersionInstalada(app.applicationId);
            EstadoDeApp estado = EstadoDeApp.decidir(app, versionInstalada);
            filas.add(new AppsAdapter.Fila(app, estado));
        }
        adapter.actualizar(filas);
        // The empty-list label is shown only when the catalog produced no rows.
        textoVacio.setVisibility(filas.isEmpty() ? View.VISIBLE : View.GONE);
        // Called after the list is displayed, so the own-update prompt appears over a populated
        // screen.
        comprobarActualizacionPropia(lista);
    }

    /**
     * Busca la propia Kstore en el catálogo y, si hay una versión nueva,
     * ofrece actualizarla. Se ejecuta solo una vez por vida del proceso.
     */
    private void comprobarActualizacionPropia(@NonNull List<AppDelCatalogo> lista) {
        if (seConsultoActualizacionPropia) {
            return;
        }
        // Set before the search and before the user answers, so a missing entry or "later" still
        // suppresses the prompt until the process restarts.
        seConsultoActualizacionPropia = true;

        AppDelCatalogo entradaPropia = buscarPorApplicationId(lista, BuildConfig.APPLICATION_ID);
        // Only a strictly greater catalog versionCode counts; with VERSION_CODE 3, an entry at 4
        // offers the update and an entry at 3 does not.
        if (entradaPropia != null && BuildConfig.VERSION_CODE < entradaPropia.versionCode) {
            ofrecerActualizacionPropia(entradaPropia);
        }
    }

    @Nullable
    private static AppDelCatalogo buscarPorApplicationId(@NonNull List<AppDelCatalogo> lista,
                                                         @NonNull String applicationId) {
        for (AppDelCatalogo app : lista) {
            // The first matching entry wins if the catalog lists the same applicationId twice.
            if (applicationId.equals(app.applicationId)) {
                return app;
            }
        }
        return null;
    }

    private void ofrecerActualizacionPropia(@NonNull AppDelCatalogo nuevaVersion) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.titulo_actualizacion_kstore)
                .setMessage(getString(R.string.mensaje_actualizacion_kstore, nuevaVersion.versionName))
                .setPositiveButton(R.string.btn_actualizar, (d, w) -> iniciarDescargaEInstalacion(nuevaVersion))
                .setNegativeButton(R.string.btn_mas_tarde, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Devuelve el versionCode instalado de un paquete, o null si no está.
     */
    @Nullable
    private Integer obtenerVersionInstalada(@NonNull String applicationId) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(applicationId, 0);
            // getLongVersionCode carries the major version in its upper 32 bits; the int cast
            // keeps the lower 32 bits, which are the plain versionCode compared against the
            // catalog.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void onClicBoton(@NonNull AppDelCatalogo app, @NonNull EstadoDeApp estado) {
        // ES_WEB and AL_DIA open something without downloading; both install states share the
        // download path.
        switch (estado) {
            case ES_WEB -> abrirWeb(app);
            case AL_DIA -> abrirApp(app);
            case NO_INSTALADA, ACTUALIZABLE -> iniciarDescargaEInstalacion(app);
        }
    }

    private void abrirWeb(@NonNull AppDelCatalogo app) {
        // Null and empty URLs are rejected before building an intent.
        if (app.urlWeb == null || app.urlWeb.isEmpty()) {
            mostrarError(app.nombre, "Esta app no tiene una URL configurada.");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.urlWeb)));
        } catch (ActivityNotFoundException e) {
            // No installed app handles the URL, for example one without a scheme.
            mostrarError(app.nombre, "Ninguna aplicación instalada puede abrir esta URL.");
        }
    }

    private void abrirApp(@NonNull AppDelCatalogo app) {
        // Null when the package has no launchable activity or is no longer installed since the
        // list was built.
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.applicationId);
        if (intent == null) {
            mostrarError(app.nombre, "No se pudo abrir la aplicación instalada.");
            return;
        }
        startActivity(intent);
    }

    private void iniciarDescargaEInstalacion(@NonNull AppDelCatalogo app) {
        // Diálogo de progreso
        View vista = LayoutInflater.from(this).inflate(R.layout.dialog_descarga, null);
        ProgressBar barra = vista.findViewById(R.id.barraProgreso);
        TextView texto = vista.findViewById(R.id.textoProgreso);

        // A new downloader per click; assigning it to descargaEnCurso means onDestroy cancels only
        // the most recent download.
        Descargador descargador = new Descargador();
        // Not cancelable by back or outside touch, so closing it requires the Cancel button, which
        // also stops the download.
        AlertDialog dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.titulo_descargando, app.nombre))
                .setView(vista)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancelar, (d, w) -> descargador.cancelar())
                .create();
        dialogo.show();
        descargaEnCurso = descargador;
        dialogoDescarga = dialogo;

        descargador.descargar(this, app.url, app.applicationId, app.versionCode, new Descargador.Progreso() {
            @Override
            public void onProgreso(long descargados, long total) {
                runOnUiThread(() -> {
                    // A total of zero or less means the size is unknown, so the bar switches to
                    // indeterminate and only the bytes received are shown.
                    if (total > 0) {
                        barra.setIndeterminate(false);
                        // Math.min keeps the bar at 100 if more bytes arrive than announced; for
                        // example, 5,242,880 of 10,485,760 gives 50 and the text "5.0 / 10.0 MB"
                        // (printed with the es-VE decimal separator).
                        barra.setProgress((int) Math.min(100, (descargados * 100) / total));
                        texto.setText(formatoMb(descargados) + " / " + formatoMb(total) + " MB");
                    } else {
                        barra.setIndeterminate(true);
                        texto.setText(formatoMb(descargados) + " MB");
                    }
                });
            }

            @Override
            public void onCompletado(@NonNull File apk) {
                runOnUiThread(() -> {
                    // A result that arrives after onDestroy shows nothing.
                    if (isDestroyed()) {
                        return;
                    }
                    // The progress dialog closes before verification starts, so any verification
                    // error dialog appears on its own.
                    dialogo.dismiss();
                    verificarEInstalar(apk, app);
                });
            }

            @Override
            public void onError(@NonNull String mensaje) {
                runOnUiThread(() -> {
                    // A result that arrives after onDestroy shows nothing.
                    if (isDestroyed()) {
                        return;
                    }
                    dialogo.dismiss();
                    mostrarError(getString(R.string.titulo_error_descarga), mensaje);
                });
            }

            @Override
            public void onCancelado() {
                // Cancellation only closes the dialog; no message is shown.
                runOnUiThread(dialogo::dismiss);
            }
        });
    }

    private void verificarEInstalar(@NonNull File apk, @NonNull AppDelCatalogo app) {
        // The downloaded file is checked against the catalog's sha256 before any install intent is
        // produced.
        Instalador.verificarEInstalar(this, apk, app.sha256, new Instalador.Resultado() {
            @Override
            public void onListoParaInstalar(@NonNull Intent intentInstalacion) {
                // Si no hay permiso de origen desconocido, hay que pedirlo primero.
                if (!Instalador.puedeInstalarPaquetes(MainActivity.this)) {
                    new MaterialAlertDialogBuilder(MainActivity.this)
                            .setTitle(R.string.titulo_permiso_origen)
                            .setMessage(getString(R.string.mensaje_permiso_origen, app.nombre))
                            .setPositiveButton(R.string.btn_ir_ajustes, (d, w) ->
                                    startActivity(Instalador.intentPermisoOrigenDesconocido(MainActivity.this)))
                            .setNegativeButton(R.string.btn_cancelar, null)
                            .show();
                    return;
                }
                startActivity(intentInstalacion);
            }

            @Override
            public void onFalloVerificacion(@NonNull String mensaje) {
                mostrarError(getString(R.string.titulo_error_verificacion), mensaje);
            }
        });
    }

    private void mostrarError(@NonNull String titulo, @NonNull String mensaje) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(R.string.btn_aceptar, null)
                .show();
    }

    private static String formatoMb(long bytes) {
        // 1048576 is 1024 × 1024 bytes per MB, printed with one decimal; for example, 1,572,864
        // bytes gives 1.5 (with a comma as separator in this locale).
        return String.format(new Locale("es", "VE"), "%.1f", bytes / 1048576.0);
    }
}
