/*
 * Builds File paths under a ".fcaches" folder in either the internal or the external storage
 * directory, and turns names into fixed-length hash keys. These methods only compose File objects
 * and create nothing on disk.
 */
package app.ui;

import android.text.TextUtils;

import java.io.File;

public class FileCache {
   private static final String TAG = FileCache.class.getName();

   public static File getInternalCacheFile(String fileId) {
      return new File(StorageDirs.getInternalDir().getPath() + File.separator + ".fcaches" + File.separator + fileId);
   }

   public static File getExternalCacheFile(String fileId) {
      return new File(StorageDirs.getExternalDir().getPath() + File.separator + ".fcaches" + File.separator + fileId);
   }

   public static File getIndexedCacheFile(String fileId, int index) {
      // The indexed form treats fileId as a folder holding one file per index, always on external
      // storage.
      return new File(StorageDirs.getExternalDir().getPath() + File.separator + ".fcaches" + File.separator + fileId + File.separator + index);
   }

   // Hashes the name into a 16-digit hex key; null for an empty name.
   public static String hashKey(String name) {
      // "%016x" zero-pads the 64-bit hash, and negative values print as two's-complement hex, so
      // every key has exactly 16 characters.
      return TextUtils.isEmpty(name)?null:String.format("%016x", new Object[]{Long.valueOf(StringUtils.hash(name))}).trim();
   }
}
