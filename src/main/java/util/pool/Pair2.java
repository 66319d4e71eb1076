/*
 * An immutable pair of two values with value equality.
 */
package util.pool;

import androidx.core.util.ObjectsCompat;


public final class Pair2<F, S> {
  public final F first;
  public final S second;

  public Pair2(F f, S s) {
    this.first = f;
    this.second = s;
  }

  @Override final public boolean equals(Object o) {
    if (!(o instanceof Pair2)) return false;
    Pair2 p = (Pair2) o;
    // Both sides are null-safe; type arguments are not compared because generics are erased.
    return ObjectsCompat.equals(p.first, this.first)
        && ObjectsCompat.equals(p.second, this.second);
  }

  @Override final public String toString() {
    return new StringBuilder("Pair{").append(first).append(" ")
        .append(second).append("}").toString();
  }

  @Override final public int hashCode() {
    // XOR of the two hashes, so Pair2(a, b) and Pair2(b, a) hash alike while staying unequal; a
    // null counts as 0.
    return (first == null ? 0 : first.hashCode()) ^
        (second == null ? 0 : second.hashCode());
  }
}
