/*
 * Maps short string ids to match sources, with NULL as the fallback for an empty or unknown id.
 */
package app.ui;

import android.text.TextUtils;

public enum MatchSource {
  NULL(""), SEARCH("search"), BLOCKED("blocked"), EXTID("extid"), DB("db"), ISRC("isrc"), MANUAL("manual");

  private String id;

  MatchSource(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /**
   * Changing an id alters the shared constant everywhere and what getByID matches.
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Linear scan over values(); for example, "isrc" returns ISRC, while null, "" or an unknown id
   * return NULL.
   */
  public static MatchSource getByID(String id) {
    if (TextUtils.isEmpty(id)) {
      return NULL;
    }
    for (MatchSource source : values()) {
      if (source.getId().equals(id)) {
        return source;
      }
    }
    return NULL;
  }
}
