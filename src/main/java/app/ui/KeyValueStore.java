/*
 * Abstract long-valued store whose target file name is mutable, so one instance can be pointed at
 * different files between calls. Each read and write takes the context as an argument.
 */
package app.ui;

import android.content.Context;

public abstract class KeyValueStore {
    String preferencesName;

    public KeyValueStore(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    public void setPreferencesName(String preferencesName){
        this.preferencesName = preferencesName;
    }

    public abstract void put(Context context, String key, long value);
    public abstract long get(Context context, String key, long defaultValue);
}
