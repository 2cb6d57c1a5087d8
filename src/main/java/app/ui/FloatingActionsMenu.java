/*
 * Bottom-sheet menu whose content is a FloatingMoreView built from the lyrics view's context; its
 * setters forward item visibility, favourite and offline state to that view.
 */
package app.ui;

public class FloatingActionsMenu extends FloatingMenu<FloatingMoreView> {
  public FloatingActionsMenu(FloatingLyricsView lyricsView, FloatingMoreView.OnMoreItemListener listener) {
    super(lyricsView, new FloatingMoreView(lyricsView.getContext(), listener));
  }
  
  public void setItemVisibility(int itemId, int visibility) {
    content.setItemVisibility(itemId, visibility);
  }
  
  public void setIsFavorited(boolean isFavorite) {
    content.setIsFavorited(isFavorite);
  }
  
  public void setIsSavedOffline(boolean savedOffline) {
    content.setIsSavedOffline(savedOffline);
  }
}
