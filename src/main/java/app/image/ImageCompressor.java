/*
 * Shrinks an image and stores it as a JPEG file. A caller makes a Builder, may change its size
 * limits, then calls compress, which decodes the image, scales it down, encodes it and writes it
 * to the given path, returning the encoded bytes as well.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.net.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks images before they are uploaded or kept as chat files.
 */
public final class ImageCompressor {

    /**
     * Applied to every image compress writes.
     */
    private static final int JPEG_QUALITY = 80;

    public static final class Builder {
        public final Context context;
        /**
         * Both limits can be changed on the Builder before compress is called.
         */
        public int maxWidth = 1536;
        public int maxHeight = 1536;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Decodes the image upright, scales it to fit within maxWidth x maxHeight, writes it as a
         * JPEG to outPath and returns the written bytes.
         */
        public byte[] compress(Uri uri, String outPath) throws IOException {
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(context.getResources(), uri, maxWidth);
            if (bitmap == null) {
                throw new IOException("cannot read image " + uri);
            }
            // The factor is capped at 1, so an image is only ever shrunk; for example, 3072x2048
            // gives min(0.5, 0.75) = 0.5, so the result is 1536x1024.
            float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
            if (scale < 1f) {
                // Math.max keeps each side at least one pixel when a very thin image would round a
                // side down to zero.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                bitmap.recycle();
                bitmap = scaled;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, buffer);
            // The encoded bytes are already in the buffer, so the bitmap's memory can be freed
            // before the file is written.
            bitmap.recycle();
            byte[] bytes = buffer.toByteArray();
            FileOutputStream out = new FileOutputStream(outPath);
            try {
                out.write(bytes);
            } finally {
                // Closing in finally releases the file even when the write throws.
                out.close();
            }
            return bytes;
        }
    }
}
