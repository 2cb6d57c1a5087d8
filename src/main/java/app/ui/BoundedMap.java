/*
 * Keeps key/value pairs in two parallel linked lists, so index i of keys always pairs with index i
 * of values. Once maxSize pairs are held, the oldest pair is evicted. Subclasses observe removed
 * values through onEvicted, which put calls while holding the map's lock.
 */
package app.ui;

import java.util.LinkedList;

public class BoundedMap<T,V> {

    private int maxSize;
    private LinkedList<T> keys;
    private LinkedList<V> values;
    private boolean accessOrder;

    public BoundedMap(int maxSize){
        setMaxSize(maxSize);
        this.keys = new LinkedList<>();
        this.values = new LinkedList<>();
    }


    /**
     * Returns true only when the oldest pair was dropped for space. maxSize must be at least 1: at
     * 0 the first put calls removeFirst on an empty list and throws NoSuchElementException.
     * Without accessOrder, a repeated key is appended again and takes a second slot.
     */
    public boolean put(T key, V value){
        synchronized (this) {
            boolean removed = false;
            if (accessOrder && keys.contains(key)) {
                // Re-insert an existing key at the most recent position
                int removePos = keys.indexOf(key);
                // Moving a key does not count as eviction, so the return stays false, yet the
                // replaced value still goes to onEvicted.
                keys.remove(removePos);
                V removedVal = values.remove(removePos);
                onEvicted(removedVal);
            } else if (keys.size() >= maxSize) {
                removed = true;
                keys.removeFirst();
                V removedVal = values.removeFirst();
                onEvicted(removedVal);
            }


            keys.add(key);
            values.add(value);
            return removed;
        }
    }

    protected void onEvicted(V value){
    }

    public V get(T key){
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                // Matches by equals, with a null key matching only a null key. Scanning from the
                // front returns the oldest value when a key was put twice.
                if ((keys.get(i) == null && key == null) || ((keys.get(i) != null) && (keys.get(i).equals(key)))) {
                    return values.get(i);
                }
            }

            return null;
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void clear(){
        keys.clear();
        values.clear();
    }

    public synchronized boolean containsKey(T key){
        return this.keys.contains(key);
    }

}
