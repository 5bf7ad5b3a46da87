/*
 * Persists state in the app's private files directory, either as one Java-serialized object per
 * file name or as UTF-8 text. Loading an object never fails outward: a missing, unreadable or
 * wrongly typed file yields a fresh instance. Saving overwrites the named file. Errors are only
 * logged when the caller asks for it, except in saveString, which always logs.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Keeps storages as Java-serialized objects and plain strings in the app's private files.
 */
public class IOUtils {

    public static <T> T loadStorage(Context context, Class<T> storageClass, String name) {
        return loadStorage(context, storageClass, name, false);
    }

    /**
     * Never returns null: a new instance of the class when nothing readable is stored. With
     * logErrors a failed read is logged.
     */
    public static <T> T loadStorage(Context context, Class<T> storageClass, String name, boolean logErrors) {
        // Without the existence check openFileInput would throw, and a first start would be logged
        // as a load error.
        if (isStorageExist(context, name)) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
                Object storage = in.readObject();
                // A file holding another type, for example after the stored class changed, falls
                // through to a new instance rather than a ClassCastException.
                if (storageClass.isInstance(storage))
                    return storageClass.cast(storage);
            } catch (Exception e) {
                if (logErrors) CoreLog.e(CoreLog.TAG, "Could not load " + name, e);
            }
        }
        try {
            // Needs a no-argument constructor that newInstance can reach; otherwise the failure
            // becomes an IllegalStateException, the only way this method throws.
            return storageClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveStorage(Context context, Object storage, String name) {
        saveStorage(context, storage, name, false);
    }

    public static void saveStorage(Context context, Object storage, String name, boolean logErrors) {
        // MODE_PRIVATE replaces any earlier content of the file. A failed write can leave a
        // partial file, which a later load then treats as unreadable.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(storage);
        } catch (Exception e) {
            if (logErrors) CoreLog.e(CoreLog.TAG, "Could not save " + name, e);
        }
    }

    public static boolean isStorageExist(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public static void deleteStorage(Context context, String name) {
        context.deleteFile(name);
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it as UTF-8; any failure, including a
     * missing file, returns null.
     */
    public static String loadString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the named private file.
     */
    public static void saveString(Context context, String name, String value) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(value.getBytes("UTF-8"));
        } catch (Exception e) {
            CoreLog.e(CoreLog.TAG, "Could not save " + name, e);
        }
    }
}
