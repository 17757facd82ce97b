/*
 * onCreate inflates the menu layout and then calls abrir once per button; each call attaches a
 * listener that starts the given activity class when that button is clicked.
 */
package com.example.omegamovilfinasi5;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Menu that opens the four screens; each screen's "Regresar" comes back here.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        abrir(R.id.btnDescargarCartera, DescargarCartera.class);
        abrir(R.id.btnRegistro, Registro.class);
        abrir(R.id.btnSubirCartera, SubirCartera.class);
        abrir(R.id.btnReporte, Reporte.class);
    }

    /**
     * Needs setContentView to have run, since findViewById searches the inflated layout; an id
     * missing from it gives null, and the setOnClickListener call then fails.
     */
    private void abrir(int boton, final Class<?> pantalla) {
        Button abrir = findViewById(boton);
        abrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), pantalla));
            }
        });
    }
}
