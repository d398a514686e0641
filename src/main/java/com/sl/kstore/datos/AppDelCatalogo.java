/*
 * Immutable holder for one catalog entry: every field is public and final, assigned once in the
 * constructor.
 */
package com.sl.kstore.datos;

public final class AppDelCatalogo {

    /**
     * CatalogoParser skips entries whose applicationId is missing or empty, but the constructor
     * itself does not check it.
     */
    public final String applicationId;
    /**
     * When built by CatalogoParser, these String fields are null if absent or JSON null.
     */
    public final String tipo;
    public final String nombre;
    public final String descripcion;
    public final String categoria;
    public final String icono;
    public final String urlWeb;
    public final String url;
    /**
     * Expected file hash that Instalador compares against the download.
     */
    public final String sha256;
    public final String versionName;
    public final String notas;
    /**
     * CatalogoParser defaults versionCode and bytes to 0 when absent or null.
     */
    public final int versionCode;
    public final long bytes;

    /**
     * Arguments are stored exactly as given, without validation.
     */
    public AppDelCatalogo(String applicationId,
                          String tipo,
                          String nombre,
                          String descripcion,
                          String categoria,
                          String icono,
                          String urlWeb,
                          String url,
                          String sha256,
                          String versionName,
                          String notas,
                          int versionCode,
                          long bytes) {
        this.applicationId = applicationId;
        this.tipo = tipo;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.categoria = categoria;
        this.icono = icono;
        this.urlWeb = urlWeb;
        this.url = url;
        this.sha256 = sha256;
        this.versionName = versionName;
        this.notas = notas;
        this.versionCode = versionCode;
        this.bytes = bytes;
    }
}
