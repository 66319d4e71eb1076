/*
 * A mutable two-value container with public first and second fields.
 */
package app.model;

public final class Pair2<F, S> {
    public F first;
    public S second;

    public Pair2(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
