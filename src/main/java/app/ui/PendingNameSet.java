/*
 * Keeps a sorted, duplicate-free set of non-null names; each non-null removal calls onRemoved,
 * then onEmpty whenever the set is left empty.
 */
package app.ui;

import java.util.TreeSet;

public abstract class PendingNameSet {

	private TreeSet<String> names;
	
	public PendingNameSet() {
		names = new TreeSet<String>();
	}
	
	public abstract void onRemoved(String name, boolean lastName);
	public abstract void onEmpty();
	
	public void add(String name) {
		if (name != null) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
	}
	
	public void remove(String name, boolean showPrompt) {
		if (name == null) {
			return;
		}
		names.remove(name);
		// Runs even when the name was not in the set.
		onRemoved(name, showPrompt);
		if (names.isEmpty()) {
			onEmpty();
		}
	}
	
}
