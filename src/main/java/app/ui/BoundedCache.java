package app.ui;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Generic cache object which acts similarly to a Map with a bounded size.
 * When the cache reaches its max size and a new object is inserted, the
 * object which was cached first is removed (i.e. FIFO strategy)
 */
public class BoundedCache<T, V> {

    /**
     * keys and values are parallel lists: the value for keys[i] is values[i]. Every change must
     * remove or add at the same index in both.
     */
    private int maxSize;
    private LinkedList<T> keys;
    private LinkedList<V> values;
    private boolean replaceExisting;

    /**
     * Constructs a new {@link BoundedCache} with max cached objects equal to maxSize
     * @param maxSize the max size of the cache
     */
    public BoundedCache(int maxSize){
        setMaxSize(maxSize);
        keys = new LinkedList<T>();
        values = new LinkedList<V>();
    }

    /**
     * Returns a new entry for the newest pair, or null when the cache is empty. Removing through
     * this method does not call onEvicted.
     */
    public Map.Entry<T, V> getLastEntry(boolean remove){
        Map.Entry<T, V> result = null;
        synchronized (this) {
            if (keys.size() != 0) {
                result = new AbstractMap.SimpleEntry<T, V>(keys.getLast(), values.getLast());
                if (remove) {
                    keys.removeLast();
                    values.removeLast();
                }
            }
        }
        return result;
    }

    /**
     * Same as getLastEntry, but for the oldest pair.
     */
    public Map.Entry<T, V> getFirstEntry(boolean remove){
        Map.Entry<T, V> result = null;
        synchronized (this) {
            if (keys.size() != 0) {
                result = new AbstractMap.SimpleEntry<T, V>(keys.getFirst(), values.getFirst());
                if (remove) {
                    keys.removeFirst();
                    values.removeFirst();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the key is absent. Explicit removal does not call onEvicted.
     */
    public V remove(T key) {
        V result = null;
        synchronized (this) {
            if(!keys.contains(key))
                return result;
            int index = keys.indexOf(key);
            keys.remove(index);
            result = values.remove(index);
        }
        return result;
    }

    /**
     * Puts a new key/value pair in the cache and returns whether or not an element has been evicted
     * because the cache was full
     *
     * @param key   the key of the element to put in the cache
     * @param value the value of the element to put in the cache
     * @return whether or not an element has been evicted because the cache was full
     */
    public boolean put(T key, V value) {
        boolean hasRemoved = false;
        synchronized (this) {
            // With replaceExisting, the old value of an existing key goes to onEvicted and the
            // pair is re-added at the end as the newest. This returns false, since no overflow
            // occurred.
            if (replaceExisting && keys.contains(key)) {
                int index = keys.indexOf(key);
                keys.remove(index);
                onEvicted(values.remove(index));
            } else if (keys.size() >= maxSize) {
                keys.removeFirst();
                onEvicted(values.removeFirst());
                hasRemoved = true;
            }
            keys.add(key);
            values.add(value);
        }
        return hasRemoved;
    }

    /**
     * Callback executed when an entry gets evicted from the {@link BoundedCache}
     * @param ev the value of the element which got evicted from the cache
     */
    protected void onEvicted(V ev){}

    /**
     * A linear scan with null-safe equality. With duplicate keys, the oldest matching value is
     * returned.
     */
    public V get(T key){
        synchronized (this) {
            for(int i = 0; i < keys.size(); i++) {
                if((keys.get(i) == null && key == null) || (keys.get(i) != null && keys.get(i).equals(key)))
                    return values.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the live internal list, not a copy, and reads it without taking the lock.
     */
    public LinkedList<V> getValues(){
        return values;
    }

    public void setMaxSize(int maxSize){
        this.maxSize = maxSize;
    }

    public int size(){
        return keys.size();
    }

    /**
     * Sets whether or not the cache should try to replace duplicate keys
     * @param replaceExisting whether or not the cache should try to replace duplicate keys
     */
    public void setReplaceExisting(boolean replaceExisting){
        this.replaceExisting = replaceExisting;
    }

    public void clear(){
        synchronized (this) {
            this.keys.clear();
            this.values.clear();
        }
    }
}
