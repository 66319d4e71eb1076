package util.pool;

/**
 * Serializes acquire and release on lock so that several threads can share one pool.
 */
public final class SynchronizedPool<T> extends SimplePool<T> {
  // When acquiring object from the pool or release the object to the pool,
  // this object is the lock
  public final Object lock = new Object();

  public SynchronizedPool(int maxPoolSize) {
    super(maxPoolSize);
  }

  @Override public T acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }

  @Override public boolean release(T instance) {
    synchronized (lock) {
      return super.release(instance);
    }
  }
}
