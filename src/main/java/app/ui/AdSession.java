/*
 * Holds one ad session's state built from an AdSpaceResponse: each config entry gets a Slot and a
 * NamedEntry keyed by its name, so slot index i lines up with config.entries index i. getSlot and
 * getMessages give null or an empty list for out-of-range indexes, and typeForIndex maps an
 * entry's meta.typeName onto a TabKind. Pending actions are taken from the front of a list under
 * locks.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AdSession {
    private static int idCounter;
    /**
     * Pre-increments a static counter shared by all sessions, so the first session gets 1 and the
     * next 2.
     */
    public final int serialId = ++idCounter;
    public int currentIndex;
    public StateHelper helper;
    public final AdSpaceResponse config;
    public final List<Slot> slots;
    private final Map<String, NamedEntry> entriesByName;
    public final LinkedList<PendingAction> pendingStack;
    public String title;
    public boolean modified = false;
    public boolean finished = false;
    public boolean active = true;
    public HashMap<String, Object> properties = null;

    public final ViewSlot getSlot(int index) {
        return (index < 0 || index >= this.slots.size()) ? null : this.slots.get(index).view;
    }

    public AdSession(AdSpaceResponse response) {
        this.slots = new ArrayList();
        this.config = response;
        this.entriesByName = new HashMap();
        this.pendingStack = new LinkedList<>();
        for (int i = 0; i < response.entries.size(); i++) {
            this.slots.add(new Slot());
            String name = response.entries.get(i).name;
            // Entries with duplicate names collapse into one map entry, the later replacing the
            // earlier, so the map can hold fewer entries than there are slots.
            this.entriesByName.put(name, new NamedEntry(name));
        }
        this.helper = new StateHelper(response.stateConfig);
    }

    public final Snapshot getEntry(String name) {
        return this.entriesByName.get(name).value;
    }

    public final String getCurrentName() {
        return this.config.entries.get(this.currentIndex).name;
    }

    public final TabKind typeForIndex(int i) {
        for (TabKind tabKind : TabKind.values()) {
            String kindName = tabKind.toString();
            AdSpaceEntry entry = getConfigAt(i);
            // Returns the first TabKind whose toString equals the entry's typeName; a missing
            // entry compares against null, matches nothing and gives UNKNOWN.
            if (kindName.equals(entry != null ? entry.meta.typeName : null)) {
                return tabKind;
            }
        }
        return TabKind.UNKNOWN;
    }

    public final AdSpaceEntry getConfigAt(int i) {
        // Only the upper bound is checked: an i equal to or past the size gives null.
        if (this.config.entries == null || this.config.entries.size() <= i) {
            return null;
        }
        return this.config.entries.get(i);
    }

    public final List<AdAttribute> getItems() {
        return this.config.extras != null ? this.config.extras.attributes : Collections.emptyList();
    }

    public final TabKind getCurrentType() {
        if (this.config != null) {
            return typeForIndex(this.currentIndex);
        }
        return TabKind.UNKNOWN;
    }

    public final List<String> getMessages(int index) {
        if (index < 0 || index >= this.slots.size()) {
            return Collections.emptyList();
        }
        Slot slot = this.slots.get(index);
        // A slot whose messages list is null reads as empty, so hasMessages is false for it.
        return slot.messages == null ? Collections.emptyList() : slot.messages;
    }

    public final boolean hasMessages(int i) {
        return !getMessages(i).isEmpty();
    }

    public final synchronized PendingAction popPending() {
        PendingAction removeFirst;
        // The list is locked as well as the session, so code that synchronizes on the public
        // pendingStack directly is excluded too; an empty list gives null rather than the
        // exception removeFirst would throw.
        synchronized (this.pendingStack) {
            removeFirst = this.pendingStack.size() > 0 ? this.pendingStack.removeFirst() : null;
        }
        return removeFirst;
    }

    public final synchronized PendingAction peekPending() {
        PendingAction first;
        synchronized (this.pendingStack) {
            first = this.pendingStack.size() > 0 ? this.pendingStack.getFirst() : null;
        }
        return first;
    }
}
