/*
 * Copies a local file into the shared media collection, sniffing its content type from its leading
 * bytes. saveImgFileToDefDir is the entry point: it passes a mark-capable BufferedInputStream over
 * the file to detectMimeType, calls insertMediaUri to create a MediaStore record in the image,
 * video or audio collection, then streams the file into that record and deletes the record if
 * copying fails. detectMimeType compares up to the first 16 bytes with known signatures; for
 * compound documents it uses skipFully and readUnsignedBytes to walk the header to a directory
 * entry. isUriReadable stands apart as a probe of whether a content URI opens.
 */
package app.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import club.bradelix.dianjian.base.DYApplication;

import app.net.AppUtils;
import crash.report.HttpPoster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaSaver
{
    /**
     * 检测给定的URI资源是否可读
     */
    public static boolean isUriReadable(Uri uri)
    {
        // Readable means openInputStream succeeded; the stream is closed at once, and any
        // IOException, a missing file included, yields false.
        boolean readable = false;
        try {
            ContentResolver resolver = DYApplication.appContext.getContentResolver();
            resolver.openInputStream(uri).close();
            readable = true;
        }catch (IOException e) {}

        return readable;
    }

    // Called to create a MediaStore URI for inserting into database
    public static Uri insertMediaUri(int type, String fileName, String mimeType, long size)
    {
        Uri uri;
        ContentValues values;
        ContentResolver resolver = DYApplication.appContext.getContentResolver();

        values = new ContentValues();
        // Both API branches share the folder name, the size and, when known, the MIME type; a null
        // or empty mimeType from detection just leaves that column out.
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "DianJian");
        values.put(MediaStore.MediaColumns.SIZE, size);
        if(!AppUtils.isEmpty(mimeType))
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // From API 29 the record goes into the primary external volume of the chosen collection
        // with only a display name, and MediaStore picks the path. Type 1 maps to images, 2 to
        // video and any other value to audio.
        if(Build.VERSION.SDK_INT >= 29) {
            Uri permission_uri;
            if(type == 1)
                permission_uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else if(type == 2)
                permission_uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else
                permission_uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            uri = resolver.insert(permission_uri, values);

        }else {
            // Below API 29 the path is set explicitly through the DATA column, so the public
            // Pictures, Movies or Music directory plus the fixed subfolder is created first. For
            // example, type 2 with "a.mp4" gives <Movies>/<subfolder>/a.mp4.
            String dir;
            if(type == 1)
                dir = Environment.DIRECTORY_PICTURES;
            else if(type == 2)
                dir = Environment.DIRECTORY_MOVIES;
            else
                dir = Environment.DIRECTORY_MUSIC;

            File full_path = new File(Environment.getExternalStoragePublicDirectory(dir), "DianJian");
            if(!full_path.exists()){
                //noinspection ResultOfMethodCallIgnored
                full_path.mkdirs();
            }

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.DATA, new File(full_path, fileName).getAbsolutePath());
            uri = resolver.insert(type == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : type == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        // May be null when the resolver rejects the insert, which saveImgFileToDefDir checks
        // before writing anything.
        return uri;
    }

    /**
     * 根据文件类型创建MediaStore记录，并把文件内容写入到创建的记录中
     * @param file 要保存的文件
     * @param type 响应的文件类型：1为图片，2为视频，其他为声音
     * @param fileName 文件名称，包含后缀
     * @return 保存到MediaStore后的URI，失败时为null
     */
    @SuppressWarnings("JavadocReference")
    public static Uri saveImgFileToDefDir(File file, int type, String fileName)
    {
        Uri uri;
        String mimeType;

        // Detection needs a mark-capable stream, so the file is opened a first time through a
        // BufferedInputStream just for sniffing and closed before the record is made; an
        // IOException here aborts the whole save as a RuntimeException.
        String filePath = file.getAbsolutePath();

        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            mimeType = detectMimeType(bis);
            bis.close();
        }catch (IOException e) {
            throw new RuntimeException(e);
        }

        // file.length() fills the record's size before any bytes are written.
        uri = insertMediaUri(type, fileName, mimeType, file.length());

        if(uri != null)
        {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            ContentResolver resolver = DYApplication.appContext.getContentResolver();
            try {
                outputStream = new BufferedOutputStream(resolver.openOutputStream(uri));
                inputStream = new BufferedInputStream(new FileInputStream(file));
                // Copies in 4096-byte chunks until read signals end of stream with -1.
                byte[] buf = new byte[4096];
                int read = 0;
                while((read = inputStream.read(buf, 0, buf.length)) > 0){
                    outputStream.write(buf, 0, read);
                }

                inputStream.close();
                outputStream.close();

                // Only a fully copied record is returned. An IOException while copying ends in the
                // catch, which removes the record, and the method returns null.
                return uri;

            }catch (IOException e) {
                e.printStackTrace();
                HttpPoster.closeQuietly(inputStream);
                HttpPoster.closeQuietly(outputStream);
                // Removing the half-written record keeps a partial file out of the shared
                // collection; the method then falls through to return null.
                resolver.delete(uri, null, null);
            }
        }
        return null;
    }

    /**
     * Skips until n bytes are passed or the stream ends, and returns how many were actually
     * passed, which callers compare with n. When skip makes no progress, reading one byte tells a
     * stalled skip apart from a real end of stream.
     */
    public static long skipFully(BufferedInputStream is, long n) throws IOException
    {
        long skipped = 0;
        while (skipped != n) {
            long s = is.skip(n - skipped);
            if (s <= 0) {
                // skip returns 0 at end of stream; let's make sure we don't end up in an infinite loop
                if (is.read() == -1) {
                    break;
                }
                skipped++;
            }
            skipped += s;
        }
        return skipped;
    }

    public static int readUnsignedBytes(int[] output, int n, BufferedInputStream es) throws IOException
    {
        // Fills output[0..n-1] from a single read call, masking each signed byte to 0..255, so
        // byte -2 becomes 254 (0xFE). Returns -1, leaving output untouched, when that call yields
        // fewer than n bytes; output must hold at least n entries.
        byte[] bytes = new byte[n];
        int bytesRead = es.read(bytes, 0, n);
        if (bytesRead < n) {
            // Not enough bytes available
            return -1;
        }
        for (int i = 0; i < n; i++) {
            output[i] = (0xff) & (int) bytes[i];
        }
        return 0;
    }

    public static String detectMimeType(BufferedInputStream is) throws IOException
    {
        // The header bytes are read and then put back with reset, which needs mark support, so
        // without it detection returns null.
        if (!is.markSupported()) {
            return null;
        }
        // We need to read the first N bytes, and allow the stream to be reset to its beginning.
        final int bytesRequired = 16;
        is.mark(bytesRequired);
        // Past end of stream read returns -1, which equals no tested byte value, so a file shorter
        // than a signature just fails that comparison instead of throwing.
        final int byte0 = is.read();
        final int byte1 = is.read();
        final int byte2 = is.read();
        final int byte3 = is.read();
        final int byte4 = is.read();
        final int byte5 = is.read();
        final int byte6 = is.read();
        final int byte7 = is.read();
        final int byte8 = is.read();
        final int byte9 = is.read();
        final int byte10 = is.read();
        final int byte11 = is.read();
        final int byte12 = is.read();
        final int byte13 = is.read();
        final int byte14 = is.read();
        final int byte15 = is.read();
        // Rewinding leaves the stream at offset 0, which the compound-document check below relies
        // on when it sets its own mark.
        is.reset();

            // Checks run in order and the first match wins: a leading '<' goes to the HTML and XML
            // tests, and any other first byte goes to the byte-order-mark XML tests. Both groups
            // then fall through to the image and audio signatures.
            if (byte0 == 0xCA && byte1 == 0xFE && byte2 == 0xBA && byte3 == 0xBE) {
                // Compiled Java class (or a Mach-O universal binary)
                return "application/java-vm";
            } else if (byte0 == 0xAC && byte1 == 0xED) {
                // Serialized Java Object
                return "application/x-java-serialized-object";
            } else if (byte0 == '<') {
                boolean isHtml = false;
                // Any "<!" start counts as HTML, while tag names match only in all-lower or
                // all-upper case, so "<html" or "<HEAD" match but "<Html" does not.
                if (byte1 == '!') {
                    isHtml = true;
                } else if (byte1 == 'h') {
                    if (   (byte2 == 't' && byte3 == 'm' && byte4 == 'l')
                            || (byte2 == 'e' && byte3 == 'a' && byte4 == 'd')
                            ) {
                        isHtml = true;
                    }
                } else if (byte1 == 'b') {
                    if (byte2 == 'o' && byte3 == 'd' && byte4 == 'y') {
                        isHtml = true;
                    }
                } else if (byte1 == 'H') {
                    if (   (byte2 == 'T' && byte3 == 'M' && byte4 == 'L')
                            || (byte2 == 'E' && byte3 == 'A' && byte4 == 'D')
                            ) {
                        isHtml = true;
                    }
                } else if (byte1 == 'B') {
                    if (byte2 == 'O' && byte3 == 'D' && byte4 == 'Y') {
                        isHtml = true;
                    }
                }
                if (isHtml) {
                    return "text/html";
                }
                // XML without a byte order mark needs "<?xml" followed by a space as the sixth
                // byte.
                if (byte1 == '?') {
                    if (   byte2 == 'x'
                            && byte3 == 'm'
                            && byte4 == 'l'
                            && byte5 == ' ') {
                        return "application/xml";

                    }
                }
            } else {
                // New rules for XML using "Byte Order Mark" (BOM) and encoding sniffing --
                //
                // 1) if BOM== EF BB BF Then UTF-8.
                if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF &&
                        byte3 == '<' &&  byte4 == '?' &&  byte5 == 'x') {
                    return "application/xml";
                }

                // 2) if BOM== FE FF  Then UTF-16BE.
                if (byte0 == 0xFE && byte1 == 0xFF &&
                        byte2 == 0x00 && byte3 == '<' &&
                        byte4 == 0x00 && byte5 == '?' &&
                        byte6 == 0x00 && byte7 == 'x') {
                    return "application/xml";
                }

                // 3) if BOM== FF FE  Then UTF-16LE.
                if (byte0 == 0xFF && byte1 == 0xFE &&
                        byte2 == '<' && byte3 == 0x00 &&
                        byte4 == '?' && byte5 == 0x00 &&
                        byte6 == 'x' && byte7 == 0x00) {
                    return "application/xml";
                }

                // 4) if BOM== 00 00 FE FF Then UCS-4, big-endian machine
                if (byte0 == 0x00 && byte1 == 0x00 &&
                        byte2 == 0xFE && byte3 == 0xFF &&
                        byte4 == 0x00 && byte5 == 0x00 &&
                        byte6 == 0x00 && byte7 == '<' &&
                        byte8 == 0x00 && byte9 == 0x00 &&
                        byte10 == 0x00 && byte11 == '?' &&
                        byte12 == 0x00 && byte13 == 0x00 &&
                        byte14 == 0x00 && byte15 == 'x') {
                    return "application/xml";
                }

                // 5) if BOM== FF FE 00 00 Then UCS-4, little-endian machine
                if (byte0 == 0xFF && byte1 == 0xFE &&
                        byte2 == 0x00 && byte3 == 0x00 &&
                        byte4 == '<' && byte5 == 0x00 &&
                        byte6 == 0x00 && byte7 == 0x00 &&
                        byte8 == '?' && byte9 == 0x00 &&
                        byte10 == 0x00 && byte11 == 0x00 &&
                        byte12 == 'x' && byte13 == 0x00 &&
                        byte14 == 0x00 && byte15 == 0x00) {
                    return "application/xml";
                }

                // End XML sniffing rules
            }

            if (byte0 == 'G' && byte1 == 'I' && byte2 == 'F' && byte3 == '8') {
                return "image/gif";
            }

            if (byte0 == '#' && byte1 == 'd' && byte2 == 'e' && byte3 == 'f') {
                return "image/x-bitmap";
            }

            // Pixmap, PNG and JPEG are tested in one chain. The JPEG test accepts only the listed
            // fourth-byte values, so other variants fall through to the later checks and may end
            // as null.
            if (byte0 == '!' && byte1 == ' ' && byte2 == 'X' && byte3 == 'P' && byte4 == 'M' && byte5 == '2')
                return "image/x-pixmap";
             else if (byte0 == 137 && byte1 == 'P' && byte2 == 'N' && byte3 == 'G' && byte4 == 13 && byte5 == 10 && byte6 == 26 && byte7 == 10)
                return "image/png";
            else if (byte0 == 0xff && byte1 == 0xd8 && byte2 == 0xff && (byte3 == 0xe0 || byte3 == 0xe1 || byte3 == 0xe2 || byte3 == 0xe3 || byte3 == 0xe8 || byte3 == 0xdb))
                return "image/jpeg";
            else if (byte0 == 0xD0 && byte1 == 0xCF && byte2 == 0x11 && byte3 == 0xE0 && byte4 == 0xA1 && byte5 == 0xB1 && byte6 == 0x1A && byte7 == 0xE1) {
                // Compound document: check the class id of the root directory entry for FlashPix
                is.mark(256);
                // The mark(256) just above sits at offset 0, since the earlier reset rewound the
                // stream. Skipping 28 bytes reaches the byte-order field, and any failed read
                // below resets the stream and leaves knownFormat false.
                long skipped = skipFully(is, 28);
                boolean knownFormat = false;
                if (skipped < 28) {
                    is.reset();
                } else {
                    int[] intBuffer = new int[16];
                    int readResult = readUnsignedBytes(intBuffer, 2, is);
                    if (readResult < 0) {
                        is.reset();
                    } else {
                        // first byte 0xFE marks little-endian byte order
                        int order = intBuffer[0];
                        skipped += 2;
                        readResult = readUnsignedBytes(intBuffer, 2, is);
                        if (readResult < 0) {
                            is.reset();
                        } else {
                            int sectorShift;
                            // In little-endian order the two bytes are low then high, so 09 00
                            // gives a shift of 9 and sectors of 1 << 9 = 512 bytes; otherwise they
                            // are read high then low.
                            if (order == 0xFE) {
                                sectorShift = intBuffer[0] + (intBuffer[1] << 8);
                            } else {
                                sectorShift = (intBuffer[0] << 8) + intBuffer[1];
                            }
                            skipped += 2;
                            // header offset 48 holds the first directory sector id
                            final long expectedSkip = 48 - skipped;
                            skipped = skipFully(is, expectedSkip);
                            if (skipped < expectedSkip) {
                                is.reset();
                            } else {
                                readResult = readUnsignedBytes(intBuffer, 4, is);
                                if (readResult < 0) {
                                    is.reset();
                                } else {
                                    int secID;
                                    if (order == 0xFE) {
                                        secID = intBuffer[0] + (intBuffer[1] << 8) + (intBuffer[2] << 16) + (intBuffer[3] << 24);
                                    } else {
                                        secID = (intBuffer[0] << 24) + (intBuffer[1] << 16) + (intBuffer[2] << 8) + intBuffer[3];
                                    }
                                    // The stream returns to offset 0 before the directory sector
                                    // is located, because that position is counted from the start
                                    // of the file.
                                    is.reset();
                                    // directory sector offset, plus 80 bytes to the root entry's class id
                                    final long sectorPos = (long) (1 << sectorShift) * secID + 512 + 80;
                                    // The position must be non-negative, must keep sectorPos + 48
                                    // within int range for the mark below, and must leave 16 bytes
                                    // within what available() reports from offset 0; otherwise
                                    // knownFormat stays false.
                                    if (sectorPos < 0 || sectorPos + 48 > Integer.MAX_VALUE || sectorPos + 16 > is.available()) {
                                        // skip negative values and positions beyond the end of the stream
                                    } else {
                                        // The read limit covers the skip plus the 16 bytes read,
                                        // so reset can still return to offset 0.
                                        is.mark((int) sectorPos + 48);
                                        skipped = skipFully(is, sectorPos);
                                        if (skipped < sectorPos) {
                                            is.reset();
                                        } else {
                                            // The 16 bytes are compared with a fixed class-id
                                            // pattern in two layouts: one requires the
                                            // little-endian order byte, and the other has its
                                            // leading fields byte-swapped. A match with either
                                            // marks the format as known.
                                            readResult = readUnsignedBytes(intBuffer, 16, is);
                                            if (readResult < 0) {
                                                is.reset();
                                            } else if (   order == 0xFE
                                                    && intBuffer[0] == 0
                                                    && intBuffer[2] == 'a'
                                                    && intBuffer[3] == 'V'
                                                    && intBuffer[4] == 'T'
                                                    && intBuffer[5] == 0xC1
                                                    && intBuffer[6] == 0xCE
                                                    && intBuffer[7] == 0x11
                                                    && intBuffer[8] == 0x85
                                                    && intBuffer[9] == 0x53
                                                    && intBuffer[10] == 0
                                                    && intBuffer[11] == 0xAA
                                                    && intBuffer[12] == 0
                                                    && intBuffer[13] == 0xA1
                                                    && intBuffer[14] == 0xF9
                                                    && intBuffer[15] == 0x5B) {
                                                is.reset();
                                                knownFormat = true;
                                            } else if (   intBuffer[3] == 0
                                                    && intBuffer[1] == 'a'
                                                    && intBuffer[0] == 'V'
                                                    && intBuffer[5] == 'T'
                                                    && intBuffer[4] == 0xC1
                                                    && intBuffer[7] == 0xCE
                                                    && intBuffer[6] == 0x11
                                                    && intBuffer[8] == 0x85
                                                    && intBuffer[9] == 0x53
                                                    && intBuffer[10] == 0
                                                    && intBuffer[11] == 0xAA
                                                    && intBuffer[12] == 0
                                                    && intBuffer[13] == 0xA1
                                                    && intBuffer[14] == 0xF9
                                                    && intBuffer[15] == 0x5B) {
                                                is.reset();
                                                knownFormat = true;
                                            } else {
                                                is.reset();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // When the class id does not match, a compound document goes on to the audio
                // checks and, failing them, returns null.
                if (knownFormat) {
                    return "image/vnd.fpx";
                }
            }

            // Both byte orders of the ".snd" header map to the same audio type.
            if (byte0 == '.' && byte1 == 's' && byte2 == 'n' && byte3 == 'd') {
                return "audio/basic";
            } else if (byte0 == 'd' && byte1 == 'n' && byte2 == 's' && byte3 == '.') {
                return "audio/basic";
            } else if (byte0 == 'R' && byte1 == 'I' && byte2 == 'F' && byte3 == 'F') {
                // RIFF container, treated as WAV audio
                return "audio/x-wav";
            }
        // null means no signature matched, and insertMediaUri then creates the record without a
        // MIME type.
        return null;
    }
}
