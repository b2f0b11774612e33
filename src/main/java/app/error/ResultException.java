/*
 * A checked exception that declares no fields or constructors of its own.
 */
package app.error;

public final class ResultException extends Exception {}
