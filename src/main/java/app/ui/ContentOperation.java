/*
 * Holds one content operation: an int type, a target Uri, ContentValues and a description, all set
 * only by the constructor; toString returns the description, and type has no getter.
 */
package app.ui;

import android.content.ContentValues;
import android.net.Uri;

public class ContentOperation {

	private int				type;
	private Uri 			uri;
	private ContentValues 	values;
	private String 			description;
	
	public ContentOperation(int type, Uri uri, ContentValues values, String description) {
		this.type 	= type;
		this.uri 	= uri;
		this.values = values;
		this.description = description;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public ContentValues getValues() {
		return values;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
}
