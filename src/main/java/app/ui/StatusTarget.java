package app.ui;

import android.view.View;

/**
 * Contract for views driven by MusicIdStatus changes.
 */
public interface StatusTarget {

  void onStart();

  /** The screen stopped: running animations end. */
  void onStop();

  void recycle();

  /**
   * Implementing Views already provide this method.
   */
  void setOnClickListener(View.OnClickListener listener);
  
  void setStatus(MusicIdStatus status);

}
