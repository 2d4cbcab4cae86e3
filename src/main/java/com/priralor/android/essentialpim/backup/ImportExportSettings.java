/*
 * Exports and imports one SharedPreferences file as text, taking the preference file name from the
 * text file's name without ".txt". exportSettings writes one "Type : key : value" line per entry
 * and encrypts each line separately when a password is given. importSettings reverses this line by
 * line, decrypting when a password is given and writing the typed values back through an editor.
 * Export and import need the same password and file name.
 */
package com.priralor.android.essentialpim.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.onegravity.rteditor.utils.io.Charsets;
import com.onegravity.rteditor.utils.io.IOUtils;
import com.onegravity.rteditor.utils.io.LineIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ImportExportSettings
{
    private Context context;

    public ImportExportSettings(Context context) {
        // Keeps the application context rather than the one passed in, so an activity is not held.
        this.context = context.getApplicationContext();
    }

    public void exportSettings(File file, String password) throws IOException
    {
        // "notes_preference.txt" names the "notes_preference" file; a name without ".txt" makes
        // lastIndexOf return -1, and substring then throws.
        String prefE = file.getName().substring(0, file.getName().lastIndexOf(".txt"));

        Map<String, ?> prefMap = context.getSharedPreferences(prefE, Context.MODE_PRIVATE).getAll();
        Iterator iterator = prefMap.keySet().iterator();

        FileWriter fw = new FileWriter(file);
        PrintWriter writer = new PrintWriter(fw);
        String row = "";

        while (iterator.hasNext()){
            row = "";
            String prefKey = (String) iterator.next();
            Object value = prefMap.get(prefKey);

            // Entries of any other type leave row empty and are written as blank lines, which
            // import skips because no type name matches.
            if( value instanceof Boolean ){
                row = "Boolean : "+prefKey+" : "+value;
            }
            if( value instanceof Float ){
                row = "Float : "+prefKey+" : "+value;
            }
            if( value instanceof Integer ){
                row = "Integer : "+prefKey+" : "+value;
            }
            if( value instanceof Long ){
                row = "Long : "+prefKey+" : "+value;
            }
            if( value instanceof String ){
                row = "String : "+prefKey+" : "+value;
            }
            if( value instanceof Set ){
                // Sets are written in their toString form, for example "[a, b]", which
                // importSettings parses back.
                row = "Set : "+prefKey+" : "+value;
            }

            if(!TextUtils.isEmpty(password)) {
                // Each row is encrypted on its own, so import can decrypt line by line.
                row = SimpleCrypto.encrypt(password, row);
            }

            writer.println(row);
        }
        fw.flush();
        fw.close();
    }

    public int importSettings(File file, String password) throws IOException
    {
        InputStreamReader iStream = null;
        String prefE = file.getName().substring(0, file.getName().lastIndexOf(".txt"));

        SharedPreferences.Editor preferences = context.getSharedPreferences(prefE, Context.MODE_PRIVATE).edit();

        try {
            iStream = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8);
            LineIterator it = new LineIterator(iStream);
            while(it.hasNext()){
                String line = it.nextLine();
                if(!TextUtils.isEmpty(password)) {
                    line = SimpleCrypto.decrypt(password, line);
                }
                // A limit of 3 keeps any " : " inside the value: "String : k : a : b" splits into
                // "String", "k" and "a : b".
                String [] sp = line.split(" : ", 3);

                if( sp[0].equals("Boolean") ) {
                    preferences.putBoolean(sp[1], Boolean.parseBoolean(sp[2]));
                }
                if( sp[0].equals("Float") ){
                    preferences.putFloat(sp[1], Float.parseFloat(sp[2]));
                }
                if( sp[0].equals("Integer") ){
                    preferences.putInt(sp[1], Integer.parseInt(sp[2]));
                }
                if( sp[0].equals("Long") ){
                    preferences.putLong(sp[1], Long.parseLong(sp[2]));
                }
                if( sp[0].equals("String") ){
                    preferences.putString(sp[1], sp[2]);
                }
                if( sp[0].equals("Set") ){
                    // Strips the brackets written by export and splits on ", ", so a set element
                    // that itself contains ", " comes back as separate elements.
                    String content = sp[2].substring(1, sp[2].length() - 1);
                    Set<String> values = new LinkedHashSet<>();
                    // an exported empty set "[]" stays empty
                    if (!content.isEmpty()) {
                        String [] set = content.split(", ");
                        Collections.addAll(values, set);
                    }

                    preferences.putStringSet(sp[1], values);
                }

                // apply is called after every line, which commits each value asynchronously rather
                // than once at the end.
                preferences.apply();
            }
        } finally {
            IOUtils.closeQuietly(iStream);
        }

        return 0;
    }

}
