/*
 * Keeps an ordered list of unique trimmed strings that is saved to a text file, one entry per
 * line. put and remove mark the list as changed, and flush rewrites the whole file only then,
 * clearing the flag afterwards even if writing failed. load replaces the list with the file's
 * non-blank trimmed lines, dropping repeats and keeping the order in which lines first appear.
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
import java.util.ArrayList;

public class StoreList {

    private ArrayList<String> mList;
    private boolean isHasChanged;

    public StoreList(){
        this.mList = new ArrayList<String>();
    }

    public void flush(String path, Context context){
        if(isHasChanged) {
            try {
                File file = new File(path);
                // If creating the folder or the file fails, that is only logged; opening the
                // stream below then throws FileNotFoundException, which is shown as a toast.
                if(!file.getParentFile().exists()){
                    if(!file.getParentFile().mkdirs()){
                        Logger.error(this, String.format("Folder %s can not be created", file.getParentFile().getAbsolutePath()));
                    }
                }
                if(!file.exists()){
                    if(!file.createNewFile()){
                        Logger.error(this, String.format("%s was not created!", file.getAbsolutePath()));
                    }
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    for (String line : mList) {
                        // Blank entries are skipped on write. put("  ") stores "", so that entry
                        // lives in memory but never reaches the file.
                        line = line.trim();
                        if(line.length()>0)
                            fos.write((line+"\n").getBytes());
                    }
                } finally {
                    fos.close();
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
            // or remove.
            isHasChanged = false;
        }
    }

    /**
     * null is ignored. Values are trimmed before the duplicate check, so " a" and "a" are stored
     * only once, as "a".
     */
    public void put(String uri){
        if(uri!=null) {
            uri = uri.trim();
            if(!mList.contains(uri)){
                mList.add(uri);
                isHasChanged = true;
            }
        }
    }

    public ArrayList<String> getAll(){
        return mList;
    }

    public ArrayList<String> load(String path){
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
                        line = line.trim();
                        if(line.length()>0) {
                            // Duplicate lines in the file are dropped, and the first occurrence
                            // keeps its position.
                            if(!mList.contains(line))
                                mList.add(line);
                        }
                    }
                } finally {
                    br.close();
                    isr.close();
                    in.close();
                    fin.close();
                }
            }
        } catch(Exception ex) {
            // Any exception is only logged; lines read before the failure stay in the list.
            Logger.debug(this, ex);
        }
        return mList;
    }

    /**
     * Unlike put, this does not trim its argument, so contains(" a") is false even after put("a").
     */
    public boolean contains(String id) {
        return mList.contains(id);
    }

    /**
     * Marks a change even when the value was not in the list, so the next flush rewrites the file
     * anyway.
     */
    public void remove(String path){
        mList.remove(path);
        isHasChanged = true;
    }

    /**
     * Does not mark a change, so a flush right after clear leaves the file unchanged.
     */
    public void clear(){
        mList.clear();
    }
}
