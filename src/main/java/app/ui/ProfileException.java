/*
 * Declares a checked exception type that adds no fields, message or behavior of its own.
 */
package app.ui;

public class ProfileException extends Exception {}
