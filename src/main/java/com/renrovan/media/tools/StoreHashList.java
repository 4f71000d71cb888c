/*
 * Keeps a string-to-string MaxSizeHashMap that can be saved to and loaded from a text file holding
 * one "key<separator>value" line per entry. put and add set a dirty flag, and flush writes the
 * file only while that flag is set, clearing it afterwards even if the write failed. load replaces
 * the in-memory entries with the file's lines without setting the flag. The separator defaults to
 * ":" and must be the same for flush and load, or the file will not read back into the same
 * entries.
 */
package com.renrovan.media.tools;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class StoreHashList {

    private MaxSizeHashMap<String, String> mList;
    /**
     * Dirty flag; only put and add set it, and only flush clears it.
     */
    private boolean isHasChanged;
    private String separator;

    public StoreHashList(int maxSize){
        this.mList = new MaxSizeHashMap<String, String>(maxSize);
    }

    public void flush(String path, Context context){
        if(isHasChanged) {
            try {
                File file = new File(path);
                boolean isDirExists = true;
                // Missing parent directories are created. If that fails, nothing is written, yet
                // the flag is still cleared below.
                if(!file.getParentFile().exists())
                    isDirExists = file.getParentFile().mkdirs();
                if(isDirExists) {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        for (Map.Entry<String, String> entry : mList.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            // With the default separator, key "a" and value "b" are written as
                            // "a:b". A key that itself contains the separator does not read back
                            // intact: key "x:y" with value "z" loads as key "x" with value "y:z".
                            String line = key + getSeparator() + value + "\n";
                            fos.write(line.getBytes());
                        }
                    } finally {
                        fos.close();
                    }
                }
            } catch (FileNotFoundException fex) {
                String msg = Tools.getExceptionMessage(fex);
                if(msg!=null && context != null)
                    Toast.makeText(context, msg + " " + path, Toast.LENGTH_LONG).show();
            } catch (IOException ex) {
                String msg = Tools.getExceptionMessage(ex);
                if(msg!=null && context!=null)
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            // Cleared even after a failed write, so that write is not retried until the next put
            // or add.
            isHasChanged = false;
        }
    }

    private String getSeparator(){
        return separator == null ? ":" : separator;
    }

    public void setSeparator(String s){
        this.separator = s;
    }

    /**
     * Keeps the existing value when the key is already present and does not mark a change; use add
     * to overwrite.
     */
    public void put(String key, String uri){
        if(!mList.containsKey(key)){
            mList.put(key, uri);
            isHasChanged = true;
        }
    }

    /**
     * Always marks a change, even when the key already holds the same value, so the next flush
     * rewrites the file.
     */
    public void add(String key, String uri){
        if(mList.containsKey(key)){
            mList.remove(key);
        }
        mList.put(key, uri);
        isHasChanged = true;
    }

    /**
     * Returns the live map, not a copy. Edits made through it do not set the dirty flag.
     */
    public HashMap<String, String> getAll(){
        return mList;
    }

    public HashMap<String, String> load(String path){
        // Cleared first, so a missing file results in an empty map.
        mList.clear();
        try{
            File file = new File(path);
            if(file.exists()) {
                FileInputStream fin = new FileInputStream(file);

                DataInputStream in = new DataInputStream(fin);
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // String.split takes a regex, so separators such as "|" or "." do not split
                        // literally. Only the first separator splits: "a:b:c" gives key "a" and
                        // value "b:c". "a" and "a:" both give value "".
                        String[] vals = line.split(getSeparator(), 2);
                        String key = vals[0];
                        String value = vals.length > 1 ? vals[1] : "";
                        mList.put(key, value);
                    }
                } finally {
                    br.close();
                    isr.close();
                    in.close();
                    fin.close();
                }
            }
        } catch(Exception ex) {
            // Any exception is only logged; entries read before the failure stay in the map.
            Logger.debug(this, ex);
        }
        return mList;
    }

    /**
     * Does not set the dirty flag, so a flush right after clear leaves the file unchanged.
     */
    public void clear(){
        mList.clear();
    }
}
