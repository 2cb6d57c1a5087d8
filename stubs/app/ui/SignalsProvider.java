/* Stand-in for an internal of Play services ads whose decompiled code the app carries: SignalsProvider, the source of an ad request's signals. */
package app.ui;

public interface SignalsProvider {
}
