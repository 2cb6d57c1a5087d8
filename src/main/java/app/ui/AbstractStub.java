/*
 * Declares an empty abstract type that carries no fields or methods.
 */
package app.ui;

public abstract class AbstractStub {
}
