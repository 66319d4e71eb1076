/*
 * Wraps an arbitrary non-null object as a Glide cache key. Equality and hashing delegate to the
 * wrapped object, while the disk-cache digest is fed from its toString text.
 */
package app.cache.key;


import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {

   public final Object object;

   public ObjectKey(Object object) {
      // Nulls are checked here; equals, hashCode and updateDiskCacheKey dereference object unchecked.
      Preconditions.checkNotNull(object);
      this.object = object;
   }

   @Override
   public final boolean equals(Object o) {
      if(o instanceof ObjectKey) {
         ObjectKey otherKey = (ObjectKey) o;
         return this.object.equals(otherKey.object);
      } else {
         return false;
      }
   }

   @Override
   public final String toString() {
      return new StringBuilder("ObjectKey{object=").append(this.object).append('}').toString();
   }

   @Override
   public final void updateDiskCacheKey(MessageDigest digest) {
      // Disk-cache identity therefore rests on toString rather than equals, so two keys that
      // compare equal but print differently get different digests.
      digest.update(this.object.toString().getBytes(Key.CHARSET));
   }

   @Override
   public final int hashCode() {
      return this.object.hashCode();
   }
}
