package util.pool;

/**
 * acquire returns null when nothing is pooled, so callers must create their own instance.
 */
public interface Pool<T> {
  /**
   * @return An instance from the pool if such, null otherwise.
   */
  public T acquire();

  /**
   * Release an instance to the pool.
   */
  public boolean release(T t);
}
