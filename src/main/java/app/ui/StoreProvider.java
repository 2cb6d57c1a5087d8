/*
 * Enumerates store vendors, each with an ID compared against element store names and a display
 * label that toString returns.
 */
package app.ui;

public class StoreProvider {
  public enum StoreVendor {
    ITUNES("itunes", "iTunes Store"),
    AMAZON("amazon", "Amazon"),
    SEVEND("7digital", "7Digital"),
    GOOGLE("google_music", "Google Music"),
    SPOTIFY("spotify", "Listen with Spotify"),
    RDIO("other", "Listen with others");
    
    private final String id;
    private final String stamp;
    
    private StoreVendor(String id, String stamp) {
      this.id = id;
      this.stamp = stamp;
    }
    
    /**
     * Plain ID such as "amazon", which AmazonStoreFinder compares to each element's store name.
     */
    public String getID() {
      return id;
    }
    
    @Override
    public String toString() {
      return stamp;
    }
  }
}
