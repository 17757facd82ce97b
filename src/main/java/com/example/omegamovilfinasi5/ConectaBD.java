/*
 * Opens the local SQLite database and, when the file does not exist yet, creates the single
 * ofinasi5 table that holds the downloaded loan portfolio, one row per client loan with its
 * amounts, days overdue, due date and address.
 */
package com.example.omegamovilfinasi5;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConectaBD extends SQLiteOpenHelper {
    //codigo para crear la tabla en la base de datos
    public String base = "CREATE TABLE ofinasi5 (clienteid int,prestamoid int,clave TEXT NOT NULL,nombre TEXT NOT NULL," +
            "noprestamo TEXT NOT NULL,capital double,interes double,moratorio double,iva double,gtocobranza double," +
            "total double,abono double,deposito double, foliomovil int, esquema TEXT NOT NULL, usuarioid text," +
            " diasatraso INT, fechavencimiento TEXT NOT NULL, domicilio TEXT NOT NULL)";


    /**
     * Passes name and version unchanged to SQLiteOpenHelper, which calls onCreate only the first
     * time that database file is opened.
     */
    public ConectaBD (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Se ejecuta la sentencia SQL guardada en 'base' para crear la tabla
        db.execSQL(base);

    }

    /**
     * With an empty body, raising the version number leaves the existing table and its rows as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
