package com.sl.kstore.datos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convierte el JSON del catálogo en objetos {@link AppDelCatalogo}: los campos desconocidos se
 * ignoran y los ausentes quedan en null.
 */
public final class CatalogoParser {

    private CatalogoParser() {
    }

    /**
     * Parsea el cuerpo crudo del catálogo. Las entradas inválidas se ignoran sin tirar el catálogo
     * entero. Si el JSON no se puede leer siquiera, devuelve una lista vacía.
     */
    public static List<AppDelCatalogo> parsear(String jsonCrudo) {
        List<AppDelCatalogo> apps = new ArrayList<>();
        try {
            // Null or malformed input throws here and ends in the outer catch, which returns an
            // empty list.
            JSONObject raiz = new JSONObject(jsonCrudo);
            // A missing "apps" key, or an "apps" value that is not an array, gives an empty list
            // rather than an error.
            JSONArray lista = raiz.optJSONArray("apps");
            if (lista == null) {
                return apps;
            }
            for (int i = 0; i < lista.length(); i++) {
                // An element that is not an object, or that fails to parse, is skipped. The
                // remaining entries keep their order.
                try {
                    AppDelCatalogo app = parsearApp(lista.getJSONObject(i));
                    if (app != null) {
                        apps.add(app);
                    }
                } catch (Exception ignorada) {
                    // Entrada rota: la omitimos sin hundir el resto del catálogo.
                }
            }
        } catch (Exception e) {
            // JSON ilegible: catálogo vacío.
            return new ArrayList<>();
        }
        return apps;
    }

    /**
     * Construye una app a partir de su JSON. Devuelve null si falta applicationId o está vacío;
     * los opcionales que falten quedan en null.
     */
    private static AppDelCatalogo parsearApp(JSONObject o) {
        String applicationId = o.optString("applicationId", null);
        // Entries without an id are dropped rather than kept with a null key.
        if (applicationId == null || applicationId.isEmpty()) {
            return null;
        }

        String tipo = optStringOrNull(o, "tipo");
        String nombre = optStringOrNull(o, "nombre");
        String descripcion = optStringOrNull(o, "descripcion");
        String categoria = optStringOrNull(o, "categoria");
        String icono = optStringOrNull(o, "icono");
        String urlWeb = optStringOrNull(o, "urlWeb");
        String url = optStringOrNull(o, "url");
        String sha256 = optStringOrNull(o, "sha256");
        String versionName = optStringOrNull(o, "versionName");
        String notas = optStringOrNull(o, "notas");

        // A missing or null value gives 0, and so does a non-numeric one through optInt's
        // fallback. A numeric string such as "12" is coerced to 12.
        int versionCode = (o.has("versionCode") && !o.isNull("versionCode"))
                ? o.optInt("versionCode", 0) : 0;
        long bytes = (o.has("bytes") && !o.isNull("bytes"))
                ? o.optLong("bytes", 0L) : 0L;

        return new AppDelCatalogo(applicationId, tipo, nombre, descripcion, categoria,
                icono, urlWeb, url, sha256, versionName, notas, versionCode, bytes);
    }

    /** Devuelve el string de la clave o null si falta o es null explícito. */
    private static String optStringOrNull(JSONObject o, String clave) {
        // This check matters because optString on an explicit JSON null returns the text "null",
        // not the fallback.
        if (!o.has(clave) || o.isNull(clave)) {
            return null;
        }
        // Non-string values come back as their text, so 5 becomes "5".
        return o.optString(clave, null);
    }
}
