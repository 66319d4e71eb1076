/*
 * A mutable box whose volatile value is visible across threads.
 */
package app.model;

public final class Holder<T> {
    public volatile T value = null;
}
