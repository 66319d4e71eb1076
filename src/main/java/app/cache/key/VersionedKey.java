/*
 * Pairs another Glide key with an int version, so that changing the version yields a distinct
 * memory key and disk-cache digest while the inner key stays the same.
 */
package app.cache.key;

import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class VersionedKey implements Key {
   public final int version;
   public final Key key;

   public VersionedKey(int version, Key key) {
      this.version = version;
      this.key = key;
   }

   @Override
   public final void updateDiskCacheKey(MessageDigest digest) {
      this.key.updateDiskCacheKey(digest);
      // The inner key's bytes go first, then the version as four big-endian bytes; for example,
      // version 1 appends 00 00 00 01.
      digest.update(ByteBuffer.allocate(4).putInt(this.version).array());
   }

   @Override
   public final boolean equals(Object other) {
      boolean isVersionedKey = other instanceof VersionedKey;
      boolean result = false;
      if(isVersionedKey) {
         VersionedKey otherKey = (VersionedKey) other;
         if(this.version == otherKey.version && this.key.equals(otherKey.key)) {
            result = true;
         }
      }

      return result;
   }

   @Override
   public final int hashCode() {
      return Util.hashCode(this.key, this.version);
   }
}
