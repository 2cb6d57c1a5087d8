/*
 * Collects id/name pairs into one of two lists, chosen by a flag when each pair is enqueued, and
 * keeps insertion order. Only the primary list's ids and the secondary list's names are read back,
 * each in a newly built array or list.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public class ScrobbleQueue {

	List<Item> primaryItems = new ArrayList<Item>();
	List<Item> secondaryItems = new ArrayList<Item>();
	
	class Item {
		
		private long id;
		private String name;
		
		public Item(long id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public long getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
	}

	/**
	 * Duplicates are kept. Each call appends a new Item.
	 */
	public void enqueue(long id, String name, boolean primaryChoie) {
		Item item = new Item(id, name);
		if(primaryChoie) {
			primaryItems.add(item);
		} else {
			secondaryItems.add(item);
		}
	}

	public int getPrimaryCount() {
		return primaryItems.size();
	}
	
	public int getSecondaryCount() {
		return secondaryItems.size();
	}

	public long[] getPrimaryIds() {
		return toIds(primaryItems);
	}

	public ArrayList<String> getSecondaryNames() {
		return toNames(secondaryItems);
	}
	
	public ArrayList<String> toNames(List<Item> list) {
		ArrayList<String> names = new ArrayList<String>();
		for(Item item : list) {
			names.add(item.getName());
		}
		return names;
	}
	
	/**
	 * For example, primary items with ids 7 and 3 give {7, 3}, and an empty list gives an empty
	 * array.
	 */
	private long[] toIds(List<Item> list) {
		long[] ids = new long[list.size()];
		for(int i = 0; i < list.size(); i++) {
			ids[i] = list.get(i).getId();
		}
		return ids;
	}
}
