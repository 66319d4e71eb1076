/*
 * A fixed-capacity object pool kept as a stack, with no locking of its own.
 */
package util.pool;

public class SimplePool<T> implements Pool<T> {
  public final Object[] items;
  public int size;

  public SimplePool(int maxPoolSize) {
    if (maxPoolSize <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    this.items = new Object[maxPoolSize];
  }

  /**
   * Returns the most recently released instance and clears its slot, or returns null when the pool
   * is empty.
   */
  @Override @SuppressWarnings("unchecked")
  public T acquire() {
    if (size > 0) {
      final int lastPooledIndex = size - 1;
      T instance = (T) items[lastPooledIndex];
      items[lastPooledIndex] = null;
      size--;
      return instance;
    }
    return null;
  }

  /**
   * Rejects an instance already held, compared by identity, with IllegalStateException, and
   * returns false when the pool is full. With capacity 2, after releasing a and b, releasing c
   * returns false and acquire then yields b.
   */
  @Override public boolean release(T instance) {
    boolean inPool = false;
    for (int i = 0; i < size; i++) {
      if (items[i] == instance) {
        inPool = true;
        break;
      }
    }
    if (inPool) {
      throw new IllegalStateException("Already in the pool!");
    }
    if (size < items.length) {
      items[size] = instance;
      size++;
      return true;
    }
    return false;
  }
}
