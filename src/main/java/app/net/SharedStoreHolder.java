/*
 * Opens one shared DiskCache on DYApplication.cacheDir when the class is initialized, and an
 * IOException there becomes a RuntimeException that fails class initialization. A cache counts as
 * closed when its handle is null, read under the cache's lock.
 */
package app.net;

import club.bradelix.dianjian.base.DYApplication;

import java.io.IOException;

import app.cache.DiskCache;

public final class SharedStoreHolder {

  public static volatile DiskCache instance;

  static {
    try {
      if (instance == null || isClosed(instance)) {
        synchronized (SharedStoreHolder.class) {
          if (instance == null || isClosed(instance)) {
            instance = DiskCache.open(DYApplication.cacheDir);
          }
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean isClosed(DiskCache cache) {
    synchronized (cache) {
      return cache.handle == null;
    }
  }

}
