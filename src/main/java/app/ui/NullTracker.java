/*
 * WebTracker stub that always reports itself disabled, whatever it is given.
 */
package app.ui;

class NullTracker implements WebTracker {

    @Override
    public boolean isEnabled() {
        return false;
    }
}
