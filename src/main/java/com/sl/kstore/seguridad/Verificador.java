package com.sl.kstore.seguridad;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verificacion de integridad: SHA-256 del APK descargado y comparacion del
 * certificado de firma con el esperado del catalogo.
 */
public final class Verificador {

    private static final String ALGORITMO = "SHA-256";

    private Verificador() {
    }

    /** Calcula el SHA-256 (hex en minusculas) de un fichero. */
    public static String sha256DeFichero(File fichero) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITMO);
            try (InputStream flujo = new FileInputStream(fichero)) {
                // Reads in fixed chunks, so memory use does not grow with the APK size.
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = flujo.read(buffer)) != -1) {
                    digest.update(buffer, 0, leidos);
                }
            }
            return bytesAHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle a single exception type; coincideSha256 turns it into
            // false.
            throw new IOException("Algoritmo SHA-256 no disponible", e);
        }
    }

    /**
     * Verifica que el hash del fichero coincide con el hash esperado
     * (ambos se comparan en hex y sin distinguir mayusculas).
     */
    public static boolean coincideSha256(File fichero, String hashEsperado) {
        // Rejects a missing or empty expected hash before the file is read, so an entry without a
        // hash never matches.
        if (hashEsperado == null || hashEsperado.isEmpty()) {
            return false;
        }
        try {
            String calculado = sha256DeFichero(fichero);
            return calculado.equalsIgnoreCase(hashEsperado);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compara la huella del certificado de firma con la esperada del catalogo.
     * Si no hay huella esperada en el catalogo, se considera no valido (fail-closed).
     */
    public static boolean certificadoEsperado(String huellaReal, String huellaEsperada) {
        if (huellaReal == null || huellaEsperada == null
                || huellaReal.isEmpty() || huellaEsperada.isEmpty()) {
            return false;
        }
        return huellaReal.equalsIgnoreCase(huellaEsperada);
    }

    private static String bytesAHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte prints two unsigned digits (-1 gives "ff"), so a SHA-256 digest
            // always yields 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
