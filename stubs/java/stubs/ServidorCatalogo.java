package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for Ejemplosoft's catalog server (apps.ejemplosoft.example), which can't be had here.
 * It serves HTTPS on port 443 of this machine, with the key store named by javax.net.ssl.keyStore.
 * GET /v1/catalogo answers {"apps":[...]} with one entry per NAME.json file of its folder; when a
 * NAME.apk lies beside it, the entry gets that file's url, bytes and sha256, and GET of that url
 * streams the file. Any other path gives 404.
 */
public final class ServidorCatalogo {

    private final HttpsServer servidor;
    private final Path carpeta;

    private ServidorCatalogo(Path carpeta) throws Exception {
        this.carpeta = carpeta;
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servidor.createContext("/", intercambio -> {
            try (intercambio) {
                atender(intercambio);
            }
        });
        servidor.start();
    }

    public static ServidorCatalogo iniciar(Path carpeta) throws Exception {
        return new ServidorCatalogo(carpeta);
    }

    public void detener() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        Path fichero = ruta.startsWith("/apks/") ? apk(ruta.substring(6)) : null;
        if (ruta.equals("/v1/catalogo")) {
            byte[] cuerpo = catalogo("https://" + intercambio.getRequestHeaders().getFirst("Host"))
                    .getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            intercambio.sendResponseHeaders(200, cuerpo.length);
            intercambio.getResponseBody().write(cuerpo);
        } else if (fichero != null) {
            intercambio.sendResponseHeaders(200, Files.size(fichero));
            try (OutputStream salida = intercambio.getResponseBody()) {
                Files.copy(fichero, salida);
            }
        } else {
            intercambio.sendResponseHeaders(404, -1);
        }
    }

    /** The APK file of that name in the folder, or null. */
    private Path apk(String nombre) {
        Path fichero = carpeta.resolve(nombre);
        return nombre.endsWith(".apk") && !nombre.contains("/") && Files.isRegularFile(fichero) ? fichero : null;
    }

    private String catalogo(String base) throws IOException {
        List<Path> entradas;
        try (Stream<Path> ficheros = Files.list(carpeta)) {
            entradas = ficheros.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        JSONArray apps = new JSONArray();
        try {
            for (Path entrada : entradas) {
                JSONObject app = new JSONObject(Files.readString(entrada));
                String nombreApk = entrada.getFileName().toString().replaceAll("\\.json$", ".apk");
                Path fichero = apk(nombreApk);
                if (fichero != null) {
                    byte[] datos = Files.readAllBytes(fichero);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) {
                        hex.append(String.format("%02x", b));
                    }
                    app.put("url", base + "/apks/" + nombreApk).put("bytes", datos.length).put("sha256", hex.toString());
                }
                apps.put(app);
            }
            return new JSONObject().put("apps", apps).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
