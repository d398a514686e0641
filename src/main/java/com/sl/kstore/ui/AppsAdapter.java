/*
 * Shows catalog apps in a RecyclerView, one row per Fila pairing an app with an EstadoDeApp
 * computed elsewhere. Callers replace the whole list through actualizar, which makes every row
 * redraw. onCreateViewHolder inflates item_app, and onBindViewHolder passes the row and the single
 * shared click callback to VistaApp.bind. bind fills in the name, the description and a
 * version/size line, and picks the button label and colours from the state. On a click it hands
 * the app and that same state back to the callback.
 */
package com.sl.kstore.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sl.kstore.R;
import com.sl.kstore.datos.AppDelCatalogo;
import com.sl.kstore.logica.EstadoDeApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Adaptador del RecyclerView de la lista de apps con botones Instalar/Actualizar/Abrir. */
public final class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.VistaApp> {

    /** Callback cuando el usuario pulsa el boton de una app. */
    public interface AlHacerClic {
        /**
         * Receives the state the row was bound with, not a freshly computed one, so it is only as
         * current as the last call to actualizar.
         */
        void onClic(AppDelCatalogo app, EstadoDeApp estado);
    }

    /**
     * addAll copies the caller's elements into this adapter-owned list, so later edits to the
     * caller's list show up only on the next actualizar.
     */
    private final List<Fila> filas = new ArrayList<>();
    private final AlHacerClic alHacerClic;

    public AppsAdapter(AlHacerClic alHacerClic) {
        this.alHacerClic = alHacerClic;
    }

    /** Reemplaza las filas mostradas. */
    public void actualizar(List<Fila> nuevasFilas) {
        filas.clear();
        filas.addAll(nuevasFilas);
        // Every row is rebound because no per-item diff is computed.
        notifyDataSetChanged();
    }

    public int tamano() {
        return filas.size();
    }

    @Override
    public VistaApp onCreateViewHolder(ViewGroup padre, int viewType) {
        View vista = LayoutInflater.from(padre.getContext()).inflate(R.layout.item_app, padre, false);
        return new VistaApp(vista);
    }

    @Override
    public void onBindViewHolder(VistaApp vista, int posicion) {
        vista.bind(filas.get(posicion), alHacerClic);
    }

    @Override
    public int getItemCount() {
        return filas.size();
    }

    /** ViewHolder de una fila. */
    static final class VistaApp extends RecyclerView.ViewHolder {
        private final TextView nombre;
        private final TextView descripcion;
        private final TextView version;
        private final MaterialButton boton;

        VistaApp(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.textoNombre);
            descripcion = itemView.findViewById(R.id.textoDescripcion);
            version = itemView.findViewById(R.id.textoVersion);
            boton = itemView.findViewById(R.id.botonAccion);
        }

        void bind(Fila fila, AlHacerClic alHacerClic) {
            AppDelCatalogo app = fila.app;
            // Falls back to applicationId when there is no name. The description falls back to
            // empty text so that a recycled holder never keeps the previous row's text.
            nombre.setText(app.nombre != null ? app.nombre : app.applicationId);
            descripcion.setText(app.descripcion != null ? app.descripcion : "");
            version.setText(formatoVersion(app));

            boton.setText(textoBoton(fila.estado, boton.getContext()));
            // Only install and update are primary actions; AL_DIA and ES_WEB get the secondary
            // container colours.
            boolean esPrimario = fila.estado == EstadoDeApp.NO_INSTALADA
                    || fila.estado == EstadoDeApp.ACTUALIZABLE;
            aplicarEstiloBoton(boton, esPrimario);

            // The lambda captures this row's app and state, and each bind replaces the listener,
            // so a reused holder never reports an earlier row.
            boton.setOnClickListener(v -> alHacerClic.onClic(app, fila.estado));
        }

        /**
         * ES_WEB has no case of its own and falls to default, so web entries show the open label.
         */
        private static String textoBoton(EstadoDeApp estado, Context contexto) {
            switch (estado) {
                case NO_INSTALADA:
                    return contexto.getString(R.string.btn_instalar);
                case ACTUALIZABLE:
                    return contexto.getString(R.string.btn_actualizar);
                case AL_DIA:
                default:
                    return contexto.getString(R.string.btn_abrir);
            }
        }

        /**
         * Both tint and text colour are set on every bind because holders are reused across rows
         * with different states.
         */
        private static void aplicarEstiloBoton(MaterialButton boton, boolean primario) {
            Context ctx = boton.getContext();
            int fondo = ContextCompat.getColor(ctx,
                    primario ? R.color.md_primary : R.color.md_secondary_container);
            int texto = ContextCompat.getColor(ctx,
                    primario ? R.color.md_on_primary : R.color.md_on_secondary_container);
            boton.setBackgroundTintList(ColorStateList.valueOf(fondo));
            boton.setTextColor(texto);
        }

        /**
         * Example: versionName "1.2" with 5,242,880 bytes gives "v1.2 · 5.0 MB", with the decimal
         * mark taken from formatoMb's locale. With no versionName only the size appears, with
         * bytes at zero or below only the version appears, and with neither the result is empty.
         */
        private static String formatoVersion(AppDelCatalogo app) {
            StringBuilder sb = new StringBuilder();
            if (app.versionName != null && !app.versionName.isEmpty()) {
                sb.append("v").append(app.versionName);
            }
            if (app.bytes > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(formatoMb(app.bytes)).append(" MB");
            }
            return sb.toString();
        }

        /**
         * Divides by 1,048,576 and rounds to one decimal, e.g. 1,572,864 bytes gives 1.5. The
         * fixed es-VE locale chooses the decimal separator, not the device locale.
         */
        static String formatoMb(long bytes) {
            return String.format(new Locale("es", "VE"), "%.1f",
                    bytes / 1_048_576.0);
        }
    }

    /** Pareja app + estado para pintar una fila. */
    public static final class Fila {
        public final AppDelCatalogo app;
        public final EstadoDeApp estado;

        public Fila(AppDelCatalogo app, EstadoDeApp estado) {
            this.app = app;
            this.estado = estado;
        }
    }
}
