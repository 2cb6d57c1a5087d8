/*
 * JSON-mapped holder for an ad id, read from the "id" key.
 */
package app.ui;

public class AdIdHolder {
    @JsonKey(name = "id")
    private NamedValue id;

    public NamedValue getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ClassPojo [id = " + id + "]";
    }
}
