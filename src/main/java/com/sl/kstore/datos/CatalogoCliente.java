package com.sl.kstore.datos;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Descarga el catálogo remoto ({@code /v1/catalogo}) por HTTPS.
 */
public final class CatalogoCliente {

    public static final String URL_CATALOGO = "https://apps.ejemplosoft.example/v1/catalogo";

    /** Cliente ligero: catálogo y metadatos, sin streaming de APKs. */
    private static final OkHttpClient CLIENTE_CATALOGO = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /** Cliente pesado: sin timeouts de lectura/escritura para no romper descargas de APKs grandes. */
    private static final OkHttpClient CLIENTE_DESCARGA = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    private CatalogoCliente() {
    }

    public static OkHttpClient clienteCatalogo() {
        return CLIENTE_CATALOGO;
    }

    /**
     * In OkHttp a read or write timeout of 0 means no timeout, so a stalled download waits until
     * it is cancelled. Connecting still fails after 20 s.
     */
    public static OkHttpClient clienteDescarga() {
        return CLIENTE_DESCARGA;
    }

    /**
     * Pide el catálogo en segundo plano; los callbacks llegan en el hilo de OkHttp.
     * {@code onExito} recibe el cuerpo JSON crudo.
     */
    public static void obtenerCatalogo(CallbackCatalogo callback) {
        Request peticion = new Request.Builder()
                .url(URL_CATALOGO)
                .build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so callers
        // must move to the main thread before touching views.
        CLIENTE_CATALOGO.newCall(peticion).enqueue(new Callback() {
            @Override
            public void onFailure(Call llamada, IOException e) {
                // The exception message can be null. The fallback keeps onError's argument
                // non-null.
                String mensaje = (e.getMessage() != null) ? e.getMessage() : "Sin conexión";
                callback.onError(mensaje);
            }

            @Override
            public void onResponse(Call llamada, Response respuesta) {
                // Closing the response releases the connection on every branch, including when
                // string() throws.
                try (Response r = respuesta) {
                    if (r.isSuccessful() && r.body() != null) {
                        // string() buffers the whole body in memory. That suits the small catalog
                        // but not APK downloads.
                        callback.onExito(r.body().string());
                    } else {
                        // A non-2xx status becomes, for example, "El servidor respondió 404", and
                        // its body is not read.
                        callback.onError("El servidor respondió " + r.code());
                    }
                } catch (IOException e) {
                    String mensaje = (e.getMessage() != null) ? e.getMessage() : "Error de lectura";
                    callback.onError(mensaje);
                }
            }
        });
    }

    /** Callback del resultado de {@link #obtenerCatalogo(CallbackCatalogo)}. */
    public interface CallbackCatalogo {
        /** Llega con el cuerpo JSON crudo del catálogo ya descargado. */
        void onExito(String jsonCrudo);

        /** Cualquier fallo de red o respuesta no exitosa, con un mensaje legible. */
        void onError(String mensaje);
    }
}
