/*
 * Maps a fixed set of ad size ids to pixel dimensions, and picks for a given frame the first id,
 * in a fixed preference order, whose width and height both fit. Both tables are built once in the
 * static initializer and are not changed afterwards.
 */
package app.ui;

import android.graphics.Point;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AdSizes {
   /**
    * Preference order used by findFittingAdSize is 11, 12, 15, 10, 13, which runs from the widest
    * size to the narrowest.
    */
   private static final List<Integer> sizeIds;
   private static final SparseArray<Point> sizesById;

   // Returns the first size id (in preference order) whose size fits into the frame, or -1 if none fits.
   public static int findFittingAdSize(Point frameSize) {
      int maxAdSize = -1;
      Iterator iterator = sizeIds.iterator();

      while(iterator.hasNext()) {
         int id = ((Integer)iterator.next()).intValue();
         Point adSize = getSizeById(id);
         // Example: a 400x300 frame rejects 728x90 and 468x60 as too wide and takes id 15
         // (320x50), so 300x250 is never checked.
         if(adSize != null && frameSize.x >= adSize.x && frameSize.y >= adSize.y) {
            maxAdSize = id;
            // The first fit wins, not the one with the largest area.
            break;
         }
      }

      return maxAdSize;
   }

   public static Point getSizeById(int adSizeId) {
      // Returns null for an id that is not in the table.
      return sizesById.get(adSizeId);
   }

   static {
      ArrayList tempSizeIds = new ArrayList();
      tempSizeIds.add(Integer.valueOf(11));
      tempSizeIds.add(Integer.valueOf(12));
      tempSizeIds.add(Integer.valueOf(15));
      tempSizeIds.add(Integer.valueOf(10));
      tempSizeIds.add(Integer.valueOf(13));
      sizeIds = Collections.unmodifiableList(tempSizeIds);
      SparseArray tempSizesById = new SparseArray();
      tempSizesById.put(11, new Point(728, 90));
      tempSizesById.put(12, new Point(468, 60));
      tempSizesById.put(15, new Point(320, 50));
      tempSizesById.put(10, new Point(300, 250));
      tempSizesById.put(13, new Point(120, 600));
      sizesById = tempSizesById;
   }
}
