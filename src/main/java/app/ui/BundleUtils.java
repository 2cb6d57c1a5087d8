/*
 * Stores any object in a Bundle as Java-serialized bytes under a key and reads it back.
 * getSerializable only reads bytes that putSerializable wrote under the same key, and both methods
 * report failure as false or null instead of throwing.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class containing utilities to better handle {@link Bundle}s
 *
 */
public class BundleUtils {

    /**
     * A value that is not Serializable, or that references one, makes writeObject throw an
     * IOException, which putSerializable turns into false.
     */
    private static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }
    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    @SuppressLint("NewApi")
    public static boolean putSerializable(Bundle args, String key, Object value){
        if(value == null || key == null || args == null)
            return false;
        try {
            args.putByteArray(key, serialize(value));
            return true;
        } catch(IOException ex){
            return false;
        }
    }

    public static Object getSerializable(Bundle args, String key){
        if(key == null || args == null)
            return null;
        try {
            // A missing key, or a key holding something other than a byte array, gives null here,
            // so the method falls through to return null.
            byte[] ret = args.getByteArray(key);
            if(ret != null)
                return deserialize(ret);
        } catch(IOException e){
        } catch(ClassNotFoundException ex){
        }
        return null;
    }
}
