/*
 * Collects the settings for one image load: placeholders, cache rules, target size, priority,
 * signature, theme, custom options, and transformations keyed by resource class. Most setters
 * first check autoCloneEnabled. If it is set, they repeat the call on a clone and return that
 * clone. Otherwise they write the field and its flag bit, then call ensureNotLocked. apply merges
 * another instance into this one and then ORs in its flags. The drawable and resource-id variants
 * of placeholder, fallback and error clear each other's bit, so at most one of each pair is
 * marked. clone gives the copy its own options and transformations maps and an unlocked state.
 */
package app.imageoptions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.signature.EmptySignature;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.DrawableTransformation;

import com.bumptech.glide.util.CachedHashCodeArrayMap;
import com.bumptech.glide.util.Util;

/**
 * Fluent option set for an image load. Each setter stores its value and sets a bit in flags, so
 * apply copies only the values that were set explicitly. equals and hashCode must cover the same
 * fields. useAnimationPool, defaultTransform, locked, autoCloneEnabled and flags are left out of both.
 */
public abstract class ImageOptions<T extends ImageOptions<T>> implements Cloneable {
    public Drawable errorPlaceholder;
    public Drawable fallback;
    public Drawable placeholder;
    public Resources.Theme theme;
    /**
     * When true, ensureNotLocked throws. clone always resets it to false on the copy.
     */
    public boolean locked;
    /**
     * 0 means no fallback resource id. setFallback(int) and setFallback(BitmapDrawable) overwrite
     * each other, so the last one called wins.
     */
    public int fallbackId = 0;
    public int errorId = 0;
    public boolean onlyRetrieveFromCache = false;
    /**
     * No setter here changes it. apply copies it from a source that has bit 2.
     */
    public float sizeMultiplier = 1.0f;
    public DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    public Priority priority = Priority.NORMAL;
    public boolean useMemoryCache = true;
    /**
     * -1 in both override sizes is the default. setOverride writes both at once under bit 512.
     */
    public int overrideWidth = -1;
    public int overrideHeight = -1;
    /**
     * Set by setSignature under bit 1024, which makes apply carry the key over.
     */
    public Key signature = EmptySignature.obtain();
    public boolean onlyScaleDown = false;
    public boolean transformationRequired = false;
    public boolean useAnimationPool = false;
    /**
     * When apply leaves this false, it empties transformations, clears transformationRequired and
     * its bits, and resets defaultTransform to true.
     */
    public boolean transformationAllowed = true;
    public Options options = new Options();
    /**
     * Maps a resource class to its transformation. put replaces any earlier entry for the same
     * class.
     */
    public CachedHashCodeArrayMap transformations = new CachedHashCodeArrayMap();
    public Class<?> resourceClass = Object.class;
    /**
     * When true, every setter that checks it, and apply, run on a clone. The clone has this reset
     * to false, so the repeated call runs in place instead of cloning again.
     */
    public boolean autoCloneEnabled = false;
    /**
     * Bits: 2 sizeMultiplier, 4 disk cache, 8 priority, 16/32 placeholder drawable/id, 64/128
     * fallback drawable/id, 256 memory cache, 512 override, 1024 signature, 2048 transformations,
     * 4096 resource class, 8192/16384 error drawable/id, 32768 theme, 65536 transformationAllowed,
     * 131072 transformationRequired, 262144 onlyScaleDown, 524288 onlyRetrieveFromCache, 1048576
     * useAnimationPool.
     */
    public int flags = 0;
    public int placeholderId = 0;
    /**
     * Starts true. putTransformation sets it false, and apply copies it along with the
     * transformations.
     */
    public boolean defaultTransform = true;

    /**
     * Float.compare is used for sizeMultiplier, so NaN matches NaN but 0.0f differs from -0.0f.
     * Drawables, signature and theme go through Util.bothNullOrEqual, so two nulls match. The test
     * is instanceof ImageOptions, not a class match, so two different subclasses with equal fields
     * compare equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ImageOptions) {
            ImageOptions imageOptions = (ImageOptions) obj;
            if (Float.compare(imageOptions.sizeMultiplier, this.sizeMultiplier) == 0 && this.placeholderId == imageOptions.placeholderId) {
                Drawable drawable = this.placeholder;
                Drawable otherPlaceholder = imageOptions.placeholder;
                if (Util.bothNullOrEqual(drawable, otherPlaceholder) && this.fallbackId == imageOptions.fallbackId && Util.bothNullOrEqual(this.fallback, imageOptions.fallback) && this.errorId == imageOptions.errorId && Util.bothNullOrEqual(this.errorPlaceholder, imageOptions.errorPlaceholder) && this.useMemoryCache == imageOptions.useMemoryCache && this.overrideWidth == imageOptions.overrideWidth && this.overrideHeight == imageOptions.overrideHeight && this.transformationRequired == imageOptions.transformationRequired && this.transformationAllowed == imageOptions.transformationAllowed && this.onlyScaleDown == imageOptions.onlyScaleDown && this.onlyRetrieveFromCache == imageOptions.onlyRetrieveFromCache && this.diskCacheStrategy.equals(imageOptions.diskCacheStrategy) && this.priority == imageOptions.priority && this.options.equals(imageOptions.options) && this.transformations.equals(imageOptions.transformations) && this.resourceClass.equals(imageOptions.resourceClass) && Util.bothNullOrEqual(this.signature, imageOptions.signature) && Util.bothNullOrEqual(this.theme, imageOptions.theme)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Starts from 527 plus the bit pattern of sizeMultiplier, then folds in each field as hash *
     * 31 + value. Booleans count as 1 or 0, and objects go through combineHash. Int overflow
     * simply wraps.
     */
    @Override
    public final int hashCode() {
        float multiplier = this.sizeMultiplier;
        return combineHash(combineHash(combineHash(combineHash(combineHash(combineHash(combineHash(((((((combineHash(combineHash(combineHash((Float.floatToIntBits(multiplier) + 527) * 31
                + this.placeholderId, this.placeholder) * 31 + this.fallbackId, this.fallback) * 31 + this.errorId, this.errorPlaceholder) * 31 + (this.useMemoryCache ? 1 : 0)) * 31 + this.overrideWidth) * 31 + this.overrideHeight) * 31 + (this.transformationRequired ? 1 : 0)) * 31
                + (this.transformationAllowed ? 1 : 0)) * 31 + (this.onlyScaleDown ? 1 : 0)) * 31 + (this.onlyRetrieveFromCache ? 1 : 0), this.diskCacheStrategy), this.priority), this.options), this.transformations), this.resourceClass), this.signature), this.theme);
    }

    /** accumulator * 31 plus the object's hash: glide's Util.hashCode(Object, int). */
    private static int combineHash(int accumulator, Object object) {
        return Util.hashCode(object, accumulator);
    }

    /**
     * Object.clone copies references, so both maps are rebuilt with the same entries. Without
     * that, putting a transformation or option on the copy would change the original too.
     * Drawables, theme and signature stay shared. locked and autoCloneEnabled are reset so the
     * copy can be changed in place.
     */
    @Override
    public T clone() {
        try {
            T copy = (T) super.clone();
            Options options = new Options();
            copy.options = options;
            options.putAll(this.options);
            CachedHashCodeArrayMap arrayMap = new CachedHashCodeArrayMap();
            copy.transformations = arrayMap;
            arrayMap.putAll((java.util.Map) this.transformations);
            copy.locked = false;
            copy.autoCloneEnabled = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached in practice, because the class implements Cloneable; the checked
            // exception is wrapped only to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }

    // Copies every value whose flag is set on the given options into this instance.
    public T apply(ImageOptions<?> imageOptions) {
        // With auto-clone on, the merge goes into a clone and this instance is left as it was.
        if (this.autoCloneEnabled) {
            return (T) clone().apply(imageOptions);
        }
        if (hasFlag(imageOptions.flags, 2)) {
            this.sizeMultiplier = imageOptions.sizeMultiplier;
        }
        if (hasFlag(imageOptions.flags, 262144)) {
            this.onlyScaleDown = imageOptions.onlyScaleDown;
        }
        if (hasFlag(imageOptions.flags, 1048576)) {
            this.useAnimationPool = imageOptions.useAnimationPool;
        }
        if (hasFlag(imageOptions.flags, 4)) {
            this.diskCacheStrategy = imageOptions.diskCacheStrategy;
        }
        if (hasFlag(imageOptions.flags, 8)) {
            this.priority = imageOptions.priority;
        }
        // -33 is ~32. Taking the drawable zeroes the id and drops the id bit, so only the drawable
        // stays marked. The id branch below mirrors this with -17 = ~16.
        if (hasFlag(imageOptions.flags, 16)) {
            this.placeholder = imageOptions.placeholder;
            this.placeholderId = 0;
            this.flags &= -33;
        }
        if (hasFlag(imageOptions.flags, 32)) {
            this.placeholderId = imageOptions.placeholderId;
            this.placeholder = null;
            this.flags &= -17;
        }
        // Same pairing for the fallback: -129 is ~128 and -65 is ~64.
        if (hasFlag(imageOptions.flags, 64)) {
            this.fallback = imageOptions.fallback;
            this.fallbackId = 0;
            this.flags &= -129;
        }
        if (hasFlag(imageOptions.flags, 128)) {
            this.fallbackId = imageOptions.fallbackId;
            this.fallback = null;
            this.flags &= -65;
        }
        if (hasFlag(imageOptions.flags, 256)) {
            this.useMemoryCache = imageOptions.useMemoryCache;
        }
        // Width and height share bit 512 and are always copied together.
        if (hasFlag(imageOptions.flags, 512)) {
            this.overrideHeight = imageOptions.overrideHeight;
            this.overrideWidth = imageOptions.overrideWidth;
        }
        if (hasFlag(imageOptions.flags, 1024)) {
            this.signature = imageOptions.signature;
        }
        if (hasFlag(imageOptions.flags, 4096)) {
            this.resourceClass = imageOptions.resourceClass;
        }
        // Same pairing for the error placeholder: -16385 is ~16384 and -8193 is ~8192.
        if (hasFlag(imageOptions.flags, 8192)) {
            this.errorPlaceholder = imageOptions.errorPlaceholder;
            this.errorId = 0;
            this.flags &= -16385;
        }
        if (hasFlag(imageOptions.flags, 16384)) {
            this.errorId = imageOptions.errorId;
            this.errorPlaceholder = null;
            this.flags &= -8193;
        }
        if (hasFlag(imageOptions.flags, 32768)) {
            this.theme = imageOptions.theme;
        }
        if (hasFlag(imageOptions.flags, 65536)) {
            this.transformationAllowed = imageOptions.transformationAllowed;
        }
        if (hasFlag(imageOptions.flags, 131072)) {
            this.transformationRequired = imageOptions.transformationRequired;
        }
        // Transformations merge rather than replace. An entry for the same resource class is
        // overwritten; entries for other classes remain.
        if (hasFlag(imageOptions.flags, 2048)) {
            this.transformations.putAll((java.util.Map) imageOptions.transformations);
            this.defaultTransform = imageOptions.defaultTransform;
        }
        if (hasFlag(imageOptions.flags, 524288)) {
            this.onlyRetrieveFromCache = imageOptions.onlyRetrieveFromCache;
        }
        // Runs after all the copies, so a source that disallows transformations also wipes the
        // ones just merged. -133121 equals ~(2048 | 131072), clearing the transformations and
        // required bits.
        if (!this.transformationAllowed) {
            this.transformations.clear();
            int current = this.flags;
            this.transformationRequired = false;
            this.flags = current & (-133121);
            this.defaultTransform = true;
        }
        // This instance now also marks as set every field the source had marked.
        this.flags |= imageOptions.flags;
        // Custom options merge regardless of flags, because setOption sets no bit.
        this.options.putAll(imageOptions.options);
        ensureNotLocked();
        return (T) this;
    }

    /**
     * Only turns the pool on; no method here turns it back off.
     */
    public final ImageOptions useAnimationPool() {
        if (this.autoCloneEnabled) {
            return clone().useAnimationPool();
        }
        this.useAnimationPool = true;
        this.flags |= 1048576;
        ensureNotLocked();
        return this;
    }

    public final T setResourceClass(Class<?> resourceType) {
        if (this.autoCloneEnabled) {
            return (T) clone().setResourceClass(resourceType);
        }
        this.resourceClass = resourceType;
        this.flags |= 4096;
        ensureNotLocked();
        return (T) this;
    }

    /**
     * A null strategy fails Preconditions.checkNotNull before any field changes.
     */
    public final T setDiskCacheStrategy(DiskCacheStrategy strategy) {
        if (this.autoCloneEnabled) {
            return (T) clone().setDiskCacheStrategy(strategy);
        }
        Preconditions.checkNotNull(strategy);
        this.diskCacheStrategy = strategy;
        this.flags |= 4;
        ensureNotLocked();
        return (T) this;
    }

    /**
     * Throws IllegalStateException while locked is true. clone returns an unlocked copy that can
     * be edited instead.
     */
    public final void ensureNotLocked() {
        if (this.locked) {
            throw new IllegalStateException("You cannot modify locked T, consider clone()");
        }
    }

    /**
     * Stores into options without touching flags. Both option and value must be non-null.
     */
    public final <Y> T setOption(Option<Y> option, Y value) {
        if (this.autoCloneEnabled) {
            return (T) clone().setOption(option, value);
        }
        Preconditions.checkNotNull(option);
        Preconditions.checkNotNull(value);
        this.options.set(option, value);
        ensureNotLocked();
        return (T) this;
    }

    public final T setSignature(Key key) {
        if (this.autoCloneEnabled) {
            return (T) clone().setSignature(key);
        }
        this.signature = key;
        this.flags |= 1024;
        ensureNotLocked();
        return (T) this;
    }

    /**
     * Stored inverted: skip true leaves useMemoryCache false. Bit 256 is set either way, so even
     * skip false counts as explicit and overrides the target in apply.
     */
    public final T skipMemoryCache(boolean skip) {
        if (this.autoCloneEnabled) {
            return (T) clone().skipMemoryCache(skip);
        }
        this.useMemoryCache = !skip;
        this.flags |= 256;
        ensureNotLocked();
        return (T) this;
    }

    /**
     * Adding any transformation also marks transformations as allowed (bit 65536) and clears
     * defaultTransform. required can only turn transformationRequired on; passing false never
     * turns it off.
     */
    public final <Y> T putTransformation(Class<Y> resourceType, Transformation<Y> transformation, boolean required) {
        if (this.autoCloneEnabled) {
            return (T) clone().putTransformation(resourceType, transformation, required);
        }
        Preconditions.checkNotNull(transformation);
        this.transformations.put(resourceType, transformation);
        int withTransformations = this.flags | 2048;
        this.transformationAllowed = true;
        int withAllowed = withTransformations | 65536;
        this.flags = withAllowed;
        this.defaultTransform = false;
        if (required) {
            this.flags = withAllowed | 131072;
            this.transformationRequired = true;
        }
        ensureNotLocked();
        return (T) this;
    }

    /**
     * One bitmap transformation is registered for four resource classes with the same required
     * value. Bitmap takes it as is, Drawable and BitmapDrawable take a DrawableTransformation
     * wrapper, and GifDrawable takes a GifDrawableTransformation. After an auto-clone the inner
     * putTransformation calls run in place on the clone.
     */
    public final T setTransformation(Transformation<Bitmap> transformation, boolean required) {
        if (this.autoCloneEnabled) {
            return (T) clone().setTransformation(transformation, required);
        }
        DrawableTransformation drawableTransformation = new DrawableTransformation(transformation, required);
        putTransformation(Bitmap.class, transformation, required);
        putTransformation(Drawable.class, drawableTransformation, required);
        putTransformation(BitmapDrawable.class, drawableTransformation.asBitmapDrawable(), required);
        putTransformation(GifDrawable.class, new GifDrawableTransformation(transformation), required);
        ensureNotLocked();
        return (T) this;
    }

    /**
     * Two or more are chained into one MultiTransformation, one is used directly, and an empty
     * array changes nothing. Either non-empty path marks the transformation required.
     */
    public final T transforms(Transformation<Bitmap>... bitmapTransformations) {
        if (bitmapTransformations.length > 1) {
            return setTransformation(new MultiTransformation<>(bitmapTransformations), true);
        }
        if (bitmapTransformations.length == 1) {
            return setTransformation(bitmapTransformations[0], true);
        }
        ensureNotLocked();
        return (T) this;
    }

    /**
     * The downsample strategy is stored as a custom option. The transformation is then applied as
     * not required. A null strategy is rejected before setOption.
     */
    public final ImageOptions transform(DownsampleStrategy downsampleStrategy, BitmapTransformation bitmapTransformation) {
        if (this.autoCloneEnabled) {
            return clone().transform(downsampleStrategy, bitmapTransformation);
        }
        Option option = DownsampleStrategy.OPTION;
        Preconditions.checkNotNull(downsampleStrategy);
        setOption(option, downsampleStrategy);
        return setTransformation(bitmapTransformation, false);
    }

    /**
     * Height comes first. For example, setOverride(200, 100) gives overrideHeight 200 and
     * overrideWidth 100.
     */
    public final T setOverride(int height, int width) {
        if (this.autoCloneEnabled) {
            return (T) clone().setOverride(height, width);
        }
        this.overrideHeight = height;
        this.overrideWidth = width;
        this.flags |= 512;
        ensureNotLocked();
        return (T) this;
    }

    public final T setFallback(int resourceId) {
        if (this.autoCloneEnabled) {
            return (T) clone().setFallback(resourceId);
        }
        this.fallbackId = resourceId;
        // Sets the id bit and clears the drawable bit. Example: flags 64 become (64 | 128) & ~64 =
        // 128.
        this.flags = (this.flags | 128) & (-65);
        this.fallback = null;
        ensureNotLocked();
        return (T) this;
    }

    public final ImageOptions setFallback(BitmapDrawable bitmapDrawable) {
        if (this.autoCloneEnabled) {
            return clone().setFallback(bitmapDrawable);
        }
        this.fallback = bitmapDrawable;
        // Mirror of the id variant. Example: flags 128 become (128 | 64) & ~128 = 64, and
        // fallbackId is reset to 0.
        this.flags = (this.flags | 64) & (-129);
        this.fallbackId = 0;
        ensureNotLocked();
        return this;
    }

    public final T setPriority(Priority priority) {
        if (this.autoCloneEnabled) {
            return (T) clone().setPriority(priority);
        }
        // A null priority is rejected before the field changes.
        Preconditions.checkNotNull(priority);
        this.priority = priority;
        this.flags |= 8;
        ensureNotLocked();
        return (T) this;
    }

    /**
     * True when any bit of flag is present in flags. Every caller in apply passes a single power
     * of two.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }
}
