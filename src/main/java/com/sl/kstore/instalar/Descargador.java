package com.sl.kstore.instalar;

import android.content.Context;

import com.sl.kstore.datos.CatalogoCliente;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Descarga el APK por streaming a un fichero destino y lo notifica por callbacks (progreso,
 * completado, error, cancelado), llamados desde el hilo de descarga.
 * Al completar deja el fichero listo para el llamador.
 */
public final class Descargador {

    /** Tamaño del buffer de lectura para el streaming a disco. */
    private static final int TAMANO_BUFFER = 8192;

    /**
     * This client has no read or write timeout, so only cancelar() ends a stalled transfer.
     */
    private final OkHttpClient cliente;

    /** La llamada en curso, para poder cancelarla desde fuera. */
    private volatile Call llamadaActual;

    /** Bandera de cancelación consultada durante la descarga. */
    private volatile boolean cancelado;

    /** Callback de progreso de la descarga. */
    public interface Progreso {
        /** Progreso de la descarga; {@code totalBytes} es -1 si el servidor no lo informó. */
        void onProgreso(long descargados, long totalBytes);

        /** Descarga completada. */
        void onCompletado(File fichero);

        /** Error de red o del servidor. */
        void onError(String mensaje);

        /** Descarga cancelada por el usuario. */
        void onCancelado();
    }

    public Descargador() {
        this.cliente = CatalogoCliente.clienteDescarga();
    }

    /**
     * Fichero destino de la descarga, dentro de la caché privada de la app.
     * Nombrado por paquete y versión para evitar colisiones entre apps.
     */
    public File ficheroDestino(Context contexto, String applicationId, int versionCode) {
        File directorio = new File(contexto.getCacheDir(), "apks");
        if (!directorio.exists()) {
            // The result of mkdirs is ignored. If it fails, opening the output stream throws and
            // the download ends in onError.
            directorio.mkdirs();
        }
        // For example, applicationId "com.ejemplo.app" with version 42 gives
        // cache/apks/com.ejemplo.app-42.apk. Downloading the same version again overwrites that
        // file.
        return new File(directorio, applicationId + "-" + versionCode + ".apk");
    }

    /**
     * Inicia la descarga en un hilo de fondo (la descarga no corre en el hilo principal).
     * {@link #cancelar()} la interrumpe.
     */
    public void descargar(Context contexto, String url, String applicationId, int versionCode,
                          Progreso progreso) {
        // These fields are reset for each download. One instance tracks a single download, and
        // cancelar() acts on the call stored last.
        cancelado = false;
        final File fichero = ficheroDestino(contexto, applicationId, versionCode);

        Request peticion = new Request.Builder().url(url).build();
        Call llamada = cliente.newCall(peticion);
        this.llamadaActual = llamada;

        // Every Progreso callback runs on this thread.
        new Thread(() -> ejecutar(llamada, fichero, progreso), "kstore-descarga").start();
    }

    private void ejecutar(Call llamada, File fichero, Progreso progreso) {
        // execute() blocks until the headers arrive. A cancel during that wait surfaces as an
        // IOException, which the catch below reports as a cancellation.
        try (Response respuesta = llamada.execute()) {
            // cancelar() may have run before execute returned, without the call itself failing.
            if (cancelado) {
                limpiar(fichero);
                progreso.onCancelado();
                return;
            }
            if (!respuesta.isSuccessful()) {
                limpiar(fichero);
                progreso.onError("El servidor respondió " + respuesta.code());
                return;
            }
            ResponseBody cuerpo = respuesta.body();
            if (cuerpo == null) {
                limpiar(fichero);
                progreso.onError("Respuesta sin contenido");
                return;
            }

            // This is -1 when the server sends no Content-Length, and it is passed unchanged to
            // onProgreso.
            long totalBytes = cuerpo.contentLength();
            long descargados = 0L;
            byte[] buffer = new byte[TAMANO_BUFFER];
            int leidos;

            try (InputStream entrada = cuerpo.byteStream();
                 FileOutputStream salida = new FileOutputStream(fichero)) {
                while ((leidos = entrada.read(buffer)) != -1) {
                    // Checking before each write means a cancelled download stops within one
                    // buffer of at most 8192 bytes.
                    if (cancelado) {
                        limpiar(fichero);
                        progreso.onCancelado();
                        return;
                    }
                    salida.write(buffer, 0, leidos);
                    descargados += leidos;
                    // This is called once per read, with each read bringing up to 8192 bytes.
                    progreso.onProgreso(descargados, totalBytes);
                }
            }

            // The streams are closed by this point, so onCompletado receives a fully written file.
            // This check catches a cancel that arrived after the last read.
            if (cancelado) {
                limpiar(fichero);
                progreso.onCancelado();
                return;
            }
            progreso.onCompletado(fichero);
        } catch (IOException e) {
            limpiar(fichero);
            // Cancelling the call makes the pending read throw. The flag separates that case from
            // a real network error.
            if (cancelado) {
                progreso.onCancelado();
            } else {
                String mensaje = (e.getMessage() != null) ? e.getMessage() : "Error de red";
                progreso.onError(mensaje);
            }
        }
    }

    /** Marca la descarga como cancelada y cancela la llamada en curso. */
    public void cancelar() {
        // The flag is set before cancel() so that the resulting IOException is reported through
        // onCancelado, not onError.
        cancelado = true;
        Call llamada = llamadaActual;
        if (llamada != null) {
            llamada.cancel();
        }
    }

    /** Borra el fichero parcial o fallido para no dejar restos en la caché. */
    private void limpiar(File fichero) {
        if (fichero.exists()) {
            //noinspection ResultOfMethodCallIgnored
            fichero.delete();
        }
    }
}
