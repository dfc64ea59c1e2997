/*
 * Reads the range's last 128 bytes as an ID3v1 tag first, then the ten-byte ID3v2 header at the
 * range's start. readFrames then walks the v2 frames and overwrites fields, which is how v2 values
 * win. readFrames undoes unsynchronisation and skips frames it cannot read, readFrame picks the
 * text out of each frame, and set stores only non-empty values in the TrackInfo. decode and end
 * turn bytes into trimmed strings. Every byte goes through read, which throws EOFException when
 * the file is shorter than the range claims.
 */
package com.car.insurance.music.kenny.g;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the tags of an MP3 file that fills a byte range of a file: an asset inside the apk
 * (AssetInfoTask) or a downloaded file (ArtworkLoadTask). It knows ID3v2.3 and ID3v2.4 (frames
 * TIT2, TPE1, TALB, TYER/TDRC, TCON and COMM) at the start of the range and ID3v1 at its end. A
 * value from ID3v2 wins over the one from ID3v1. Genres are given as written, numbers included.
 */
final class Id3Reader {

    /**
     * Indexed by the encoding byte at the start of each text frame, 0 to 3; ID3v1 text is always
     * decoded with index 0.
     */
    private static final Charset[] ENCODINGS = {
            Charset.forName("ISO-8859-1"), Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};
    private static final int HEADER_SIZE = 10;
    private static final int V1_SIZE = 128;

    private Id3Reader() {
    }

    /**
     * @param length the length of the range, or negative for "up to the end of the file"
     * @return the tags in the range, or null when it has none
     */
    static TrackInfo read(FileChannel file, long start, long length) throws IOException {
        if (length < 0) {
            // Example: a file of 5000 bytes with start 1000 gives a length of 4000.
            length = file.size() - start;
        }
        TrackInfo info = new TrackInfo();
        // Example: with start 0 and length 4000, the v1 tag is read from bytes 3872 to 3999 and
        // counts only if it begins with the letters TAG.
        if (length >= V1_SIZE) {
            byte[] v1 = read(file, start + length - V1_SIZE, V1_SIZE);
            if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                // The fields are fixed-width and padded, so decode stops at the first zero byte
                // and trims. Bytes 3 to 33 are the 30-byte title.
                info.title = decode(0, v1, 3, 33);
                info.artist = decode(0, v1, 33, 63);
                info.album = decode(0, v1, 63, 93);
                info.year = decode(0, v1, 93, 97);
                // ID3v1.1 keeps the track number in the comment's last byte, after a zero.
                info.description = decode(0, v1, 97, 127);
            }
        }
        if (length >= HEADER_SIZE) {
            byte[] header = read(file, start, HEADER_SIZE);
            // header[3] is the major version; only 3 and 4 are read, and a tag of any other
            // version is ignored.
            int version = header[3];
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (version == 3 || version == 4)) {
                // Example: size bytes 00 00 02 01 give 2 << 7 | 1 = 257. The size excludes the
                // header and is capped at the rest of the range, so a tag claiming more reads only
                // what fits.
                int size = (int) Math.min(syncSafe(header, 6), length - HEADER_SIZE);
                readFrames(version, header[5], read(file, start + HEADER_SIZE, size), info);
            }
        }
        // All field lengths are summed; if every field is empty, the range counts as having no
        // tags.
        if (info.title.length() + info.artist.length() + info.album.length() + info.year.length()
                + info.genre.length() + info.description.length() == 0) {
            return null;
        }
        return info;
    }

    private static void readFrames(int version, int flags, byte[] tag, TrackInfo info) {
        // Flag bit 0x80 marks unsynchronisation. In v2.3 it covers the whole tag and is undone
        // here at once; in v2.4 it is undone frame by frame below.
        boolean unsynchronised = (flags & 0x80) != 0;
        if (unsynchronised && version == 3) {
            tag = resynchronise(tag);
        }
        int pos = 0;
        // Flag bit 0x40 marks an extended header, which is skipped by moving pos past it.
        if ((flags & 0x40) != 0 && tag.length >= 4) {
            // Extended header: its size excludes the size field in v2.3 and includes it in v2.4.
            pos = version == 3 ? 4 + bigEndian(tag, 0) : syncSafe(tag, 0);
        }
        // The walk stops at the end of the tag, at a zero byte where padding begins, or when an
        // oversized extended header size has made pos negative.
        while (pos >= 0 && pos + HEADER_SIZE <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, ENCODINGS[0]);
            // v2.3 frame sizes are plain big-endian; v2.4 sizes are sync-safe, with seven bits per
            // byte.
            int size = version == 3 ? bigEndian(tag, pos + 4) : syncSafe(tag, pos + 4);
            int frameFlags = tag[pos + 9] & 0xff;
            pos += HEADER_SIZE;
            // A size that is negative or reaches past the tag ends the walk, since the next frame
            // header would lie beyond it.
            if (size < 0 || size > tag.length - pos) {
                break;
            }
            byte[] data = Arrays.copyOfRange(tag, pos, pos + size);
            pos += size;
            if (version == 3) {
                // Compressed, encrypted or grouped frames are skipped.
                if ((frameFlags & 0xe0) != 0) {
                    continue;
                }
            } else {
                // In v2.4 the flags 0x40, 0x08 and 0x04 mark grouping, compression and encryption;
                // such frames are skipped.
                if ((frameFlags & 0x4c) != 0) {
                    continue;
                }
                // 0x01 means a four-byte data length indicator comes before the content, so those
                // bytes are dropped.
                if ((frameFlags & 0x01) != 0 && data.length >= 4) {
                    data = Arrays.copyOfRange(data, 4, data.length);
                }
                // Tag-wide unsynchronisation and the frame's own 0x02 flag both mean this frame's
                // bytes must be resynchronised.
                if (unsynchronised || (frameFlags & 0x02) != 0) {
                    data = resynchronise(data);
                }
            }
            // Masking with 0xff keeps a byte such as 0x80 from turning negative. An empty frame,
            // or one whose first byte is not a known encoding, is dropped.
            if (data.length > 0 && (data[0] & 0xff) < ENCODINGS.length) {
                readFrame(id, data, info);
            }
        }
    }

    private static void readFrame(String id, byte[] data, TrackInfo info) {
        // Always 0 to 3 here, because readFrames has already checked it.
        int encoding = data[0];
        if ("COMM".equals(id)) {
            // Language, then a short description and the text. Frames with a description are
            // players' private notes; the one without is the comment.
            if (data.length >= 4 && decode(encoding, data, 4, data.length).length() == 0) {
                // The text starts after the description's terminator: two bytes for UTF-16, one
                // otherwise. Example: encoding 0 with bytes 00 'e' 'n' 'g' 00 'h' 'i' puts the
                // terminator at 4 and the text "hi" at 5.
                int text = end(encoding, data, 4, data.length) + (encoding == 1 || encoding == 2 ? 2 : 1);
                set(info, id, decode(encoding, data, text, data.length));
            }
        } else {
            set(info, id, decode(encoding, data, 1, data.length));
        }
    }

    private static void set(TrackInfo info, String id, String value) {
        // An empty value never overwrites an earlier one, so an empty v2 frame keeps the v1 value.
        if (value.length() == 0) {
            return;
        }
        if ("TIT2".equals(id)) {
            info.title = value;
        } else if ("TPE1".equals(id)) {
            info.artist = value;
        } else if ("TALB".equals(id)) {
            info.album = value;
        } else if ("TYER".equals(id) || "TDRC".equals(id)) {
            // TDRC is a timestamp such as 2004-05-01.
            info.year = value.length() > 4 ? value.substring(0, 4) : value;
        } else if ("TCON".equals(id)) {
            info.genre = value;
        } else if ("COMM".equals(id)) {
            info.description = value;
        }
    }

    /**
     * @return the text from from up to its terminator or to, trimmed
     */
    private static String decode(int encoding, byte[] data, int from, int to) {
        // An empty or inverted range yields "" rather than throwing.
        if (from >= to) {
            return "";
        }
        return new String(data, from, end(encoding, data, from, to) - from, ENCODINGS[encoding]).trim();
    }

    /**
     * @return the index of the first terminator (one zero byte, or two for UTF-16) from from, or to
     */
    private static int end(int encoding, byte[] data, int from, int to) {
        boolean wide = encoding == 1 || encoding == 2;
        // UTF-16 is scanned in steps of two from from, so a terminator counts only when it is
        // aligned and both of its bytes are zero.
        for (int i = from; i < to; i += wide ? 2 : 1) {
            if (data[i] == 0 && (!wide || (i + 1 < to && data[i + 1] == 0))) {
                return i;
            }
        }
        return to;
    }

    /**
     * Undoes unsynchronisation: every 0xff 0x00 pair is stored for a single 0xff.
     */
    private static byte[] resynchronise(byte[] data) {
        // The output is never longer than the input, so one buffer of the input's size is enough
        // before it is trimmed.
        byte[] out = new byte[data.length];
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            out[length++] = data[i];
            // Example: ff 00 e0 becomes ff e0. A ff that is the last byte is kept as it is.
            if ((data[i] & 0xff) == 0xff && i + 1 < data.length && data[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, length);
    }

    private static int syncSafe(byte[] data, int offset) {
        // Each high bit is ignored and seven bits are taken per byte, so the result is at most
        // 2^28 - 1.
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
                | (data[offset + 2] & 0x7f) << 7 | (data[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] data, int offset) {
        // Masking stops sign extension from filling the high bits; a value with its top bit set
        // comes out negative.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    private static byte[] read(FileChannel file, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // FileChannel.read may fill only part of the buffer, so the loop reads again at the
        // position plus what is already read; the channel's own position does not move.
        while (buffer.hasRemaining()) {
            if (file.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        return buffer.array();
    }
}
