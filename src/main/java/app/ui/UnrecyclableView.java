package app.ui;

/**
 * Marks a view whose drawables UiUtils' view-tree unbinding must leave alone (it is shown again
 * after its screen goes away).
 */
public interface UnrecyclableView {
}
