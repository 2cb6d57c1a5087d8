/* Stand-in for an internal of Play services ads whose decompiled code the app carries: DefaultSignals, a signals source with no signals. */
package app.ui;

public class DefaultSignals implements SignalsProvider {
}
