package com.sl.kstore.instalar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.sl.kstore.seguridad.Verificador;

import java.io.File;
import java.security.MessageDigest;

/**
 * Motor de instalación: comprobaciones en orden; el primer fallo corta todo y borra el fichero.
 * Valida el sha256 y luego el certificado de firma, y si pasan delega la instalación nativa en la
 * pantalla de sistema de Android.
 */
public final class Instalador {

    /** SHA-256 del certificado de firma esperado; es el único que el motor acepta. */
    public static final String CERTIFICADO_KAFREGA =
            "b632fbd03249b660ade883db97ffb7ddfbc6e8eb18e9a9217565a4393cf62d99";

    private Instalador() {
    }

    /** Resultado de la preparación de la instalación. */
    public interface Resultado {
        /** Listo para instalar: llevar al usuario a la pantalla de instalación nativa. */
        void onListoParaInstalar(Intent intentInstalacion);

        /** La verificación falló: el fichero ya se ha borrado. */
        void onFalloVerificacion(String motivo);
    }

    /**
     * Verifica el APK descargado (sha256 y certificado) y, si pasa, construye el intent de
     * instalación nativa. Nunca instala en silencio: el sistema sigue pidiendo la confirmación final.
     */
    public static void verificarEInstalar(Activity actividad,
                                          File fichero,
                                          String sha256Esperado,
                                          Resultado resultado) {
        // 1) sha256 contra el valor del catálogo
        if (!Verificador.coincideSha256(fichero, sha256Esperado)) {
            // The hash is checked first, so PackageManager only parses an archive whose bytes
            // match the catalog. On every failure the file is deleted before the callback, as
            // Resultado states.
            borrar(fichero);
            resultado.onFalloVerificacion("El fichero descargado no coincide con el catálogo (el sha256 no coincide).");
            return;
        }

        // 2) certificado de firma contra el firmante esperado
        String huellaCertificado = obtenerCertificadoSha256(actividad, fichero);
        // huellaCertificado is lowercase hex, or null when the archive cannot be read or has no
        // signers.
        if (!Verificador.certificadoEsperado(huellaCertificado, CERTIFICADO_KAFREGA)) {
            borrar(fichero);
            resultado.onFalloVerificacion("El certificado de firma del APK no es el de Ejemplosoft.");
            return;
        }

        // 3) todo ok: intent de instalación nativa (FileProvider + FLAG_GRANT_READ_URI_PERMISSION)
        Uri uriApk = FileProvider.getUriForFile(
                actividad,
                actividad.getPackageName() + ".fileprovider",
                fichero);
        // The authority, packageName + ".fileprovider", must match a FileProvider declared by the
        // app. The file must also sit under one of that provider's configured paths, or
        // getUriForFile throws.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriApk, "application/vnd.android.package-archive");
        // The installer reads the APK through the content URI, and it cannot open it without this
        // grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This flag is required when the intent is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultado.onListoParaInstalar(intent);
    }

    /** ¿La Store puede instalar APKs? (siempre en API<26; en 26+ requiere el permiso por app). */
    public static boolean puedeInstalarPaquetes(Activity actividad) {
        // Before API 26 there is no per-app permission to install from other sources, so this
        // returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return actividad.getPackageManager().canRequestPackageInstalls();
    }

    /** Intent que abre la pantalla de sistema para otorgar el permiso de instalar de esta fuente. */
    public static Intent intentPermisoOrigenDesconocido(Activity actividad) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The "package:" URI opens the settings page for this app specifically. This action exists
        // from API 26 on.
        intent.setData(Uri.parse("package:" + actividad.getPackageName()));
        return intent;
    }

    /** Lee el certificado de firma del APK (sin instalarlo) y devuelve su sha256 en hex. */
    private static String obtenerCertificadoSha256(Activity actividad, File fichero) {
        try {
            PackageManager pm = actividad.getPackageManager();
            Signature[] firmas;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                firmas = firmasApi28(pm, fichero);
            } else {
                firmas = firmasPreApi28(pm, fichero);
            }
            // null means there is no usable certificate. Any exception below also returns null.
            if (firmas == null || firmas.length == 0) {
                return null;
            }
            // Se usa el primer certificado.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Only the first certificate is hashed.
            byte[] hash = md.digest(firmas[0].toByteArray());
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x prints a byte's unsigned value as two lowercase digits. The 32 bytes of the
                // digest therefore give 64 hex characters, the same format as CERTIFICADO_KAFREGA.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private static Signature[] firmasApi28(PackageManager pm, File fichero) {
        PackageInfo info = pm.getPackageArchiveInfo(fichero.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || info.signingInfo == null) {
            return null;
        }
        // With several signers there is no rotation history. All signers are returned, and only
        // the first is checked.
        if (info.signingInfo.hasMultipleSigners()) {
            return info.signingInfo.getApkContentsSigners();
        }
        // The history runs from the original certificate at index 0 to the current one last. With
        // key rotation, the first entry is therefore the original signer.
        return info.signingInfo.getSigningCertificateHistory();
    }

    @SuppressWarnings("deprecation")
    private static Signature[] firmasPreApi28(PackageManager pm, File fichero) {
        // Below API 28 the deprecated GET_SIGNATURES flag and the signatures array are the only
        // way to read the signers.
        PackageInfo info = pm.getPackageArchiveInfo(fichero.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (info == null) {
            return null;
        }
        return info.signatures;
    }

    /** Borra el fichero que no pasó la verificación. */
    private static void borrar(File fichero) {
        if (fichero.exists()) {
            //noinspection ResultOfMethodCallIgnored
            fichero.delete();
        }
    }
}
