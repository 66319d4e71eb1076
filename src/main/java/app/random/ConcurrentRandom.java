/*
 * Adapts Kotlin's Random API to ThreadLocalRandom, fetching the current thread's generator on
 * every call so that no generator state is shared between threads.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ConcurrentRandom extends AbstractPlatformRandom {
   @Override
   public final long nextLong(long until) {
      // Upper bounds are exclusive, and ThreadLocalRandom throws IllegalArgumentException for a
      // non-positive until, or for a from that is not below until.
      return ThreadLocalRandom.current().nextLong(until);
   }

   @Override
   public final long nextLong(long from, long until) {
      return ThreadLocalRandom.current().nextLong(from, until);
   }

   @Override
   public final Random getImpl() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      Intrinsics.checkNotNullExpressionValue(random, "current()");
      return (Random)random;
   }

   @Override
   public final double nextDouble(double until) {
      return ThreadLocalRandom.current().nextDouble(until);
   }

   @Override
   public final int nextInt(int from, int until) {
      return ThreadLocalRandom.current().nextInt(from, until);
   }
}
