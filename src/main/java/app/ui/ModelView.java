package app.ui;

/** A view that shows a model it is given. */
public interface ModelView<T> {

    void setModel(T model);
}
