package wseemann.media.sensacion961.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import wseemann.media.sensacion961.libs.Database;

/**
 * A row of the audios table, keyed by a day string in the form built by Hoy.
 */
public class Audios {

    public int id;
    public String fecha;
    public static String table = "audios";

    public Audios() {
    }

    public Audios(int id, String fecha){
        this.id = id;
        this.fecha = fecha;
    }

    /**
     * Drops the whole table instead of deleting rows, and returns true even when there is no open
     * database.
     */
    public boolean Borrar(){

        if(Database.db != null)
            Database.db.execSQL("DROP TABLE IF EXISTS "+table);

        return true;
    }

    public long Crear(){

        ContentValues values = new ContentValues();
        values.put("fecha", fecha);

        return Database.insert(table, values);
    }

    /**
     * Today as fecha holds it. Time.month counts from zero, so 5 March 2020 becomes "5-2-2020";
     * stored fecha values must be built here to match.
     */
    public static String Hoy(){
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        return time.monthDay+"-"+time.month+"-"+time.year;
    }

    public List<Audios> GetToday(){

        String searchQuery;

        List<Audios> audios = new ArrayList<>();

        Cursor cursor = null;
        // execute query
        try {
            String fecha = Hoy();
            searchQuery = "SELECT * FROM " + table + " WHERE fecha='"+fecha+"'";
            cursor = Database.db.rawQuery(searchQuery, null);

            // if TABLE has rows
            if (cursor != null && cursor.moveToFirst()) {
                // Read table rows into the audios list
                while (!cursor.isAfterLast()) {

                    Audios audio = new Audios(cursor.getInt(cursor.getColumnIndex("id")),
                                        cursor.getString(cursor.getColumnIndex("fecha")));

                    audios.add(audio);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing database, ends up here and returns whatever rows
            // were read so far.
            Log.i("error GetAll Audios", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audios;
    }

}
