package com.sl.kstore.logica;

import com.sl.kstore.datos.AppDelCatalogo;

/** Estado de una app del catalogo respecto a lo instalado en el equipo. */
public enum EstadoDeApp {

    /** No hay ninguna version instalada -> la app esta disponible para instalar. */
    NO_INSTALADA,

    /** Esta instalada y al dia -> se puede abrir. */
    AL_DIA,

    /** Hay una version en el catalogo superior a la instalada -> actualizar. */
    ACTUALIZABLE,

    /** Es una web (no se instala). */
    ES_WEB;

    /**
     * Calcula el estado comparando la app del catalogo con la version
     * actualmente instalada en el movil.
     *
     * @param desdeCatalogo   la entrada del catalogo.
     * @param versionInstalada la version instalada (null si no esta instalada).
     */
    public static EstadoDeApp decidir(AppDelCatalogo desdeCatalogo, Integer versionInstalada) {
        // Checked first, so a web entry is ES_WEB even when an installed version is passed.
        if ("web".equals(desdeCatalogo.tipo)) {
            return ES_WEB;
        }
        // Null must be handled before the comparison below, which unboxes the Integer.
        if (versionInstalada == null) {
            return NO_INSTALADA;
        }
        // Only a strictly lower installed code counts as outdated; an equal or higher one is
        // AL_DIA.
        if (versionInstalada < desdeCatalogo.versionCode) {
            return ACTUALIZABLE;
        }
        return AL_DIA;
    }
}
