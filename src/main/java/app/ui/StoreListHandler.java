/*
 * Parses a successful response's "store_list" array into store elements and groups them by store
 * name in a map. Calling getStores before parse, or after a failed status, gives an empty map.
 */
package app.ui;

import com.landalor.android.model.store.MXMCoreStoreElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListHandler extends BaseResponse {
	private HashMap<String, List<MXMCoreStoreElement>> stores;

	public StoreListHandler() {
		super();
		this.stores = new HashMap<String, List<MXMCoreStoreElement>>();
	}

	@Override
	public void parse(String input) throws JSONException {
		super.parse(input);
		if (!getStatusCode().isSuccess()) {
			return;
		}

		// This local array shadows the field; this.stores is always the map.
		JSONArray stores = JsonUtils.optJSONArray(getBody(), "store_list");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			MXMCoreStoreElement elm = new MXMCoreStoreElement(
					JsonUtils.optJSONObject(store, "store"));
			// The first element with a given name finds no list, so the add throws a
			// NullPointerException and the catch starts a new list. For example, names A, B, A
			// give {A: [first, third], B: [second]}.
			try {
				this.stores.get(elm.getStoreName()).add(elm);
			} catch (NullPointerException ne) {
				ArrayList<MXMCoreStoreElement> temp = new ArrayList<MXMCoreStoreElement>();
				temp.add(elm);
				this.stores.put(elm.getStoreName(), temp);
			}
		}
	}

	public HashMap<String, List<MXMCoreStoreElement>> getStores() {
		return this.stores;
	}
}
