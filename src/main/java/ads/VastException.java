/*
 * Checked exception type that carries no fields or extra behavior.
 */
package ads;

public final class VastException extends Exception {}
