/*
 * Stand-in for a Google Play services internal (the holder of a client and its lock) that
 * ConnectionFailureHandler, a piece of decompiled Play services code, synchronizes on.
 */
package app.ui;

final class ClientHolder {
    final Object lock = new Object();
}
