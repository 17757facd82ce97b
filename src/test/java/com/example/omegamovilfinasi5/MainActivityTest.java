/*
 * For each menu button, the test checks that the started intent names the matching class and
 * builds that screen from the intent. It then checks that the screen's Regresar starts
 * MainActivity and finishes the screen; botones and pantallas pair up by index.
 */
package com.example.omegamovilfinasi5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensEachScreenAndRegresarComesBack() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] botones = {R.id.btnDescargarCartera, R.id.btnRegistro, R.id.btnSubirCartera, R.id.btnReporte};
        Class<?>[] pantallas = {DescargarCartera.class, Registro.class, SubirCartera.class, Reporte.class};
        for (int i = 0; i < botones.length; i++) {
            menu.findViewById(botones[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the one its own click started.
            Intent abierta = shadowOf(menu).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), abierta.getComponent().getClassName());

            // asSubclass turns Class<?> into the Class<? extends Activity> that buildActivity
            // takes.
            Activity pantalla = Robolectric.buildActivity(pantallas[i].asSubclass(Activity.class), abierta).setup().get();
            pantalla.findViewById(R.id.btnRegresar).performClick();
            assertEquals(MainActivity.class.getName(),
                    shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
            assertTrue(pantalla.isFinishing());
        }
    }
}
