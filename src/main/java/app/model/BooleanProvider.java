/*
 * Supplies a Boolean on demand through its single method.
 */
package app.model;

@FunctionalInterface
public interface BooleanProvider<T> {
    Boolean get();
}
