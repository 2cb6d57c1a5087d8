/*
 * Produces a value on demand, wrapped in a Result that may hold a failure.
 */
package app.ui;

interface Loader<T> {
    Result<T> load();
}
