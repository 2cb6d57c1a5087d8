/*
 * Pulls the strings set through setText out of a RemoteViews by reading its private action list
 * with reflection. Each action is written into a Parcel and read back field by field, and the text
 * of matching actions is collected by view id into a SparseArray. Failures are swallowed, so the
 * caller gets an empty or partial array. It gets null for a null input, or when recovery from a
 * stack overflow itself fails.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Remote view text.
 *
 */
public class RemoteViewsTextReader {

    public static SparseArray<String> extractTexts(RemoteViews remoteViews) {

        if(remoteViews == null) return null;

        SparseArray<String> texts = new SparseArray<>();

        // Walk up the hierarchy to the android.widget.RemoteViews class
        Class<?> secureClazz = remoteViews.getClass();
        // Subclasses do not declare mActions themselves, so the search climbs to the class named
        // android.widget.RemoteViews. If no such class is found, an empty array is returned.
        while(secureClazz != null && !secureClazz.getName().equals("android.widget.RemoteViews"))
            secureClazz = secureClazz.getSuperclass();
        if(secureClazz == null) {
            return texts;
        }
        // Searching the actions in the class
        try {
            Field actions = secureClazz.getDeclaredField("mActions");
            actions.setAccessible(true);

            @SuppressWarnings("unchecked")
            List<Parcelable> listActions = (List<Parcelable>) actions.get(remoteViews);
            if(listActions != null) {
                for(Parcelable obj: listActions) {
                    // Each action gets its own Parcel, and every path that moves on to the next
                    // action recycles it first.
                    Parcel p = Parcel.obtain();
                    try {
                        obj.writeToParcel(p, 0);
                        // Go back at the beginning of the Parcel
                        p.setDataPosition(0);
                        int tag = p.readInt();
                        // only interested in the setText()
                        if(tag != 2) {
                            p.recycle();
                            continue;
                        }
                        // Reading the view ID
                        int id = p.readInt();
                        // Reading the method name
                        String methodName = p.readString();
                        if(methodName == null) {
                            p.recycle();
                            continue;
                        }
                        // We only want the setText() method
                        else if(methodName.equals("setText")) {
                            // One int between the method name and the text value is read and
                            // ignored, so the parcel position lands on the CharSequence.
                            p.readInt();
                            try {
                                final CharSequence charSequence = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
                                if (charSequence != null){
                                    // Texts are trimmed, and a later setText on the same view id
                                    // replaces the earlier one in the array.
                                    texts.put(id, charSequence.toString().trim());
                                }
                            } catch (Throwable t){
                                p.recycle();
                                continue;
                            }
                        }
                        p.recycle();
                        continue;
                    } catch (StackOverflowError e) {
                        try {
                            e.printStackTrace();
                            p.recycle();
                            continue;
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                            return null;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        p.recycle();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return texts;
    }
}
