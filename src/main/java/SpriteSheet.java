/*
 * Turns sprite-sheet resources into Images by assembling a complete indexed PNG in memory for each
 * frame and passing it to Image.createImage. load shares sheets through a cache keyed by
 * upper-cased, trimmed path plus flags, until clearCache drops the list. The constructor reads the
 * palette chunk and frame records, and buildImage consumes each non-empty frame's pixel rows and
 * stored checksums from the same stream, so the two must read in step. Flag 1 mirrors frames
 * horizontally, flag 2 mirrors them vertically, and flag 4 keeps palette index 0 opaque.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public byte frameCount;
    public byte[] offsetX;
    public byte[] offsetY;
    public Image[] frames;
    public short[] dataSizes;
    public int width;
    public int height;
    /**
     * The whole PLTE chunk with its length, type and CRC, copied unchanged into every frame's PNG.
     */
    private byte[] plte;
    static LinkedNode cache = null;

    /**
     * A hit needs both the normalised path and the flags to match, so one file loaded with
     * different flips gets separate entries. A miss builds the sheet with its file palette and
     * pushes it on the front. Because the constructor swallows errors, that sheet may lack frame
     * data.
     */
    public static final SpriteSheet load(String path, int flags, byte[] visibleFrames) {
        for (LinkedNode node = cache; node != null; node = node.next) {
            if (path.toUpperCase().trim().compareTo(node.name) == 0 &&
                flags == node.flags) {
                return node.sprite;
            }
        }

        LinkedNode newNode = new LinkedNode();
        newNode.name = path.toUpperCase().trim();
        newNode.sprite = new SpriteSheet(path, flags, null, visibleFrames);
        newNode.flags = flags;
        newNode.next = cache;
        cache = newNode;
        System.gc();
        return newNode.sprite;
    }

    public static final void clearCache() {
        cache = null;
        System.gc();
    }

    /**
     * Reads three signature bytes, then the palette chunk after its entry count, then one byte
     * each for sheet width, height and frame count. Each frame then has a skipped byte, signed x
     * and y offsets, width and height and, if both are positive, a little-endian 16-bit size and
     * the bytes buildImage reads. An exception stops loading and leaves later frames unset.
     */
    public SpriteSheet(String path, int flags, byte[] palette, byte[] visibleFrames) {
        try {
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            byte[] signature = new byte[3];
            stream.readFully(signature);
            if (signature[0] != 'J' && signature[1] != 'I' && signature[2] != 'M') throw new Exception();
            
            if (palette == null) {
                // A count byte n yields 4 length bytes, 4 type bytes, n*3 entries and a 4-byte
                // CRC, so n = 16 gives 60 bytes.
                this.plte = new byte[4 + stream.read() * 3 + 4 + 4];
                stream.readFully(this.plte);
            } else {
                // A supplied palette becomes a new PLTE chunk whose CRC covers type and entries,
                // and the file's own chunk is skipped using the same size rule.
                this.plte = new byte[4 + palette.length + 4 + 4];
                writeInt(this.plte, 0, palette.length);
                this.plte[4] = 80;
                this.plte[5] = 76;
                this.plte[6] = 84;
                this.plte[7] = 69;
                System.arraycopy(palette, 0, this.plte, 8, palette.length);
                writeInt(this.plte, 8 + palette.length, crc(this.plte, 4, 8 + palette.length));
                stream.skip(4 + stream.read() * 3 + 4 + 4);
            }
            
            this.width = stream.read();
            this.height = stream.read();
            this.frameCount = (byte) stream.read();
            this.offsetX = new byte[this.frameCount];
            this.offsetY = new byte[this.frameCount];
            this.dataSizes = new short[this.frameCount];
            this.frames = new Image[this.frameCount];

            for (int i = 0; i < this.frameCount; ++i) {
                stream.read();
                this.offsetX[i] = (byte) stream.read();
                this.offsetY[i] = (byte) stream.read();
                int frameWidth = stream.read();
                int frameHeight = stream.read();
                // Nothing more is read for an empty frame, and it keeps a null image.
                if (frameWidth > 0 && frameHeight > 0) {
                    this.dataSizes[i] = (short) (stream.read() & 0xFF);
                    this.dataSizes[i] += (short) ((stream.read() & 0xFF) << 8);
                    boolean isFrameVisible = false;
                    if (visibleFrames != null) {
                        for (int j = 0; j < visibleFrames.length; ++j) {
                            if (visibleFrames[j] == i) {
                                isFrameVisible = true;
                                break;
                            }
                        }
                    } else {
                        isFrameVisible = true;
                    }
                    
                    // Hidden frames are still built because buildImage is what moves the stream
                    // past their bytes; the image is dropped right after.
                    this.frames[i] = this.buildImage(stream, frameWidth, frameHeight, palette, flags);
                    if (!isFrameVisible) {
                        this.frames[i] = null;
                    }

                    // Mirrors the offset within the sheet: sheet width 40, offset 5 and frame
                    // width 10 give 40 - 5 - 10 = 25.
                    if ((flags & 1) != 0) {
                        this.offsetX[i] = (byte) (this.width - this.offsetX[i] - frameWidth);
                    }
                    if ((flags & 2) != 0) {
                        this.offsetY[i] = (byte) (this.height - this.offsetY[i] - frameHeight);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {}
        System.gc();
    }

    private void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }

    // CRC-32 as used for PNG chunks
    private int crc(byte[] data, int start, int end) {
        // Builds the reflected lookup table, then folds data[start] to data[end - 1]. Callers
        // start at the chunk type, so the length field stays outside the CRC.
        long[] lut = new long[256];
        for (int count = 0; count < 256; count++) {
            long value = count;
            for (int bit = 7; bit >= 0; bit--) {
                value = (value & 1L) == 0L ? value >> 1 : 0xEDB88320L ^ value >> 1;
            }
            lut[count] = value;
        }

        long checksum = 0xFFFFFFFFL;
        for (int k = start; k < end; k++) {
            checksum = lut[(int) ((checksum ^ data[k]) & 0xFFL)] ^ checksum >> 8;
        }
        return (int) (checksum ^ 0xFFFFFFFFL);
    }

    // Assembles an indexed PNG in memory from the frame's raw scanlines
    public final Image buildImage(DataInputStream stream, int width, int height, byte[] palette, int flags) {
        Image image = null;
        try {
            // 33 covers the signature and the IHDR chunk. Then come the PLTE chunk, the IDAT
            // length and type, 7 bytes of zlib and block header, and width + 1 bytes per row for
            // the filter byte and pixels. Last come the Adler-32, the IDAT CRC and the 12-byte
            // IEND chunk. A 13-byte tRNS chunk is added unless flag 4 is set.
            int totalSize = 33 + this.plte.length + 4 + 4 + 7 + height * (width + 1) + 4 + 4 + 4 + 4 + 4;
            if ((flags & 4) == 0) {
                totalSize += 13;
            }
            byte[] buffer = new byte[totalSize];
            int offset = 0;
            buffer[offset++] = (byte) 137;
            buffer[offset++] = 80;
            buffer[offset++] = 78;
            buffer[offset++] = 71;
            buffer[offset++] = 13;
            buffer[offset++] = 10;
            buffer[offset++] = 26;
            buffer[offset++] = 10;
            writeInt(buffer, offset, 13);
            offset += 4;
            int crcStart = offset;
            buffer[offset++] = 73;
            buffer[offset++] = 72;
            buffer[offset++] = 68;
            buffer[offset++] = 82;
            writeInt(buffer, offset, width);
            offset += 4;
            writeInt(buffer, offset, height);
            offset += 4;
            // Bit depth 8 and colour type 3 (indexed), then default compression, default filter
            // and no interlace.
            buffer[offset++] = 8;
            buffer[offset++] = 3;
            buffer[offset++] = 0;
            buffer[offset++] = 0;
            buffer[offset++] = 0;
            writeInt(buffer, offset, crc(buffer, crcStart, offset));
            offset += 4;
            System.arraycopy(this.plte, 0, buffer, offset, this.plte.length);
            offset += this.plte.length;
            // A one-byte tRNS chunk gives palette entry 0 an alpha of 0, so pixels of index 0 are
            // transparent.
            if ((flags & 4) == 0) {
                writeInt(buffer, offset, 1);
                offset += 4;
                buffer[offset++] = 116;
                buffer[offset++] = 82;
                buffer[offset++] = 78;
                buffer[offset++] = 83;
                buffer[offset++] = 0;
                writeInt(buffer, offset, 0x40E6D866);
                offset += 4;
            }
            writeInt(buffer, offset, 7 + height * (width + 1) + 4);
            offset += 4;
            buffer[offset++] = 73;
            buffer[offset++] = 68;
            buffer[offset++] = 65;
            buffer[offset++] = 84;
            // Writes a zlib header and one final stored deflate block, whose length and its one's
            // complement follow low byte first; for a 10 by 4 frame they are 44 and 65491. The
            // rows must total at most 65535 bytes to fit one stored block.
            buffer[offset++] = 120;
            buffer[offset++] = -38;
            buffer[offset++] = 1;
            int len = (width + 1) * height;
            buffer[offset++] = (byte) (len & 0xFF);
            buffer[offset++] = (byte) ((len >> 8) & 0xFF);
            int notLen = ~len & 0xFFFF;
            buffer[offset++] = (byte) (notLen & 0xFF);
            buffer[offset++] = (byte) ((notLen >> 8) & 0xFF);
            
            stream.readFully(buffer, offset, (width + 1) * height);
            
            int flipOffset = 0;
            // Each row's filter byte stays first, and an odd width leaves the middle pixel in
            // place.
            if ((flags & 1) != 0) {
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width / 2; ++x) {
                        int pos1 = offset + (y * (width + 1) + 1 + x);
                        int pos2 = offset + (y * (width + 1) + 1 + (width - 1 - x));
                        byte temp = buffer[pos1];
                        buffer[pos1] = buffer[pos2];
                        buffer[pos2] = temp;
                    }
                }
                flipOffset += 8;
            }
            if ((flags & 2) != 0) {
                for (int x = 0; x < width; ++x) {
                    for (int y = 0; y < height / 2; ++y) {
                        int pos1 = offset + (y * (width + 1) + 1 + x);
                        int pos2 = offset + ((height - 1 - y) * (width + 1) + 1 + x);
                        byte temp = buffer[pos1];
                        buffer[pos1] = buffer[pos2];
                        buffer[pos2] = temp;
                    }
                }
                flipOffset += 16;
            }
            offset += (width + 1) * height;
            // After the rows, the stream holds four 8-byte groups, one per flip combination, each
            // filling the Adler-32 and IDAT CRC slots. flipOffset selects one (0 none, 8
            // horizontal, 16 vertical, 24 both), and the second skip consumes the rest of the 32
            // bytes.
            stream.skip(flipOffset);
            stream.readFully(buffer, offset, 4);
            offset += 4;
            stream.readFully(buffer, offset, 4);
            offset += 4;
            stream.skip(24 - flipOffset);
            writeInt(buffer, offset, 0);
            offset += 4;
            buffer[offset++] = 73;
            buffer[offset++] = 69;
            buffer[offset++] = 78;
            buffer[offset++] = 68;
            writeInt(buffer, offset, 0xAE426082);
            offset += 4;
            // Any failure leaves null, which drawFrame then skips.
            image = Image.createImage(buffer, 0, buffer.length);
        } catch (Exception e) {}
        return image;
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y) {
        if (this.frames[frameIndex] != null) {
            // Anchor 20 is TOP | LEFT, so the frame offset shifts the given top-left point.
            g.drawImage(this.frames[frameIndex], x + this.offsetX[frameIndex], y + this.offsetY[frameIndex], 20);
        }
    }
}
