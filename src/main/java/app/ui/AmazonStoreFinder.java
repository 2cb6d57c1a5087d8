/*
 * Collects store elements for one track, keeping only those from the Amazon vendor, and records
 * the first usable track URL seen across all added elements.
 */
package app.ui;

import android.app.Dialog;

import com.landalor.android.model.store.MXMCoreStoreElement;

import java.util.ArrayList;

public class AmazonStoreFinder {
  
  ArrayList<MXMCoreStoreElement> elements = null;

  private boolean urlFound = false;
  private String url = null;
  
  private String title;
  private String artist;
  private String album;

  private Dialog dialog = null;

  public AmazonStoreFinder(String title, String artist, String album) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    dialog = null;

    elements = new ArrayList<MXMCoreStoreElement>();
  }

  public void addElement(MXMCoreStoreElement element) {

    // The URL is taken once, from the first element whose track URL is non-blank and not the
    // literal text "null"; later URLs are ignored even if the element is kept.
    if (!urlFound && element.getTrack() != null && !StringHelper.isBlank(element.getTrack().getUrl())
        && !element.getTrack().getUrl().equals("null")) {
      url = element.getTrack().getUrl();
      urlFound = true;
    }

    if (element.getStoreName().equals(StoreProvider.StoreVendor.AMAZON.getID())) {
      elements.add(element);
    }
  }

  public boolean isUrlFound() {
    return urlFound;
  }

  public String getUrl() {
    return url;
  }
}
