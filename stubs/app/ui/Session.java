/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: Session, an analytics session (compared by reference only). */
package app.ui;

public class Session {
}
