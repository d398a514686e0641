package com.sl.kstore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.ServidorCatalogo;

/**
 * Kstore's start on this machine (README): the catalog stand-in with the sample data of
 * stubs/catalogo, and MainActivity under Robolectric. Prints the screen; with -Dtocar=APPLICATION_ID
 * it taps that row's button and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarKstore {

    @Test
    public void iniciar() throws Exception {
        ServidorCatalogo servidor = ServidorCatalogo.iniciar(Paths.get(System.getProperty("kstore.catalogo")));
        try {
            MainActivity actividad = Pantalla.abrir();
            Pantalla.imprimir(actividad);
            String applicationId = System.getProperty("tocar");
            if (applicationId != null && !applicationId.isEmpty()) {
                System.out.println("== Toca el botón de " + applicationId);
                Pantalla.boton(actividad, applicationId).performClick();
                Pantalla.imprimirDialogoEIntent(actividad);
                if (Pantalla.descargando()) {
                    Pantalla.esperarDescarga();
                    Pantalla.imprimirDialogoEIntent(actividad);
                }
            }
        } finally {
            servidor.detener();
        }
    }
}
