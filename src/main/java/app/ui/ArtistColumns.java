/*
 * Qualified artists-table column names, in a fixed order for query projections.
 */
package app.ui;

public interface ArtistColumns {
  String[] ARTIST_COLUMNS = new String[] { "artists._id",
      "artists.artist_id",
      "artists.artist_mxm_id",
      "artists.artist_title",
      "artists.artist_ttl",
      "artists.artist_json" };

}
