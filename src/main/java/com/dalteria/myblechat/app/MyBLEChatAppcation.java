/*
 * Application class that stores and loads Serializable objects with Java serialization. Each
 * object sits in a file named after its key in the app's private files directory. The class also
 * reads text assets through AssetsUtils.
 */
package com.dalteria.myblechat.app;

import android.app.Application;
import android.content.Context;

import com.dalteria.myreader.utils.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The application: keeps serialized objects (the home grid) in its private files, one file a key.
 */
public class MyBLEChatAppcation extends Application {

    public Serializable readObject(String key) {
        File file = objectFile(key);
        // A missing file, or any read or cast failure (which is logged), gives null.
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Serializable) in.readObject();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            return null;
        }
    }

    public boolean saveObject(Serializable object, String key) {
        // Saving null removes the key's file instead.
        if (object == null) return deleteObject(key);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(objectFile(key)))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            return false;
        }
    }

    public boolean deleteObject(String key) {
        // True only when a file was there and was deleted.
        return objectFile(key).delete();
    }

    public static String getJson(Context context, String assetPath) {
        return AssetsUtils.loadText(context, assetPath);
    }

    /**
     * For example, the key "menu" maps to menu.ser in getFilesDir().
     */
    private File objectFile(String key) {
        return new File(getFilesDir(), key + ".ser");
    }
}
