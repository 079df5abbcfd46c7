/*
 * Reads named entries from a packed resource. Its header holds a skipped first byte, an entry
 * count, a cipher mode and key and a byte range, followed by a table of 32-character names with
 * sizes and offsets. readHeader loads that table into fields and returns the stream positioned
 * after it. readEntry then skips forward to each requested entry and reverses its byte shift, and
 * close clears the fields and closes the stream. loadEntry does the same for one entry in a single
 * call using locals only, and readTextResource loads a UTF-16LE text resource as a String.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PackReader {
    private int entryCount;
    private byte cipherMode;
    private byte cipherKey;
    private int rangeStart;
    private int rangeEnd;
    /**
     * Each name is 32 chars with padding; lookups trim it before comparing.
     */
    private char[][] entryNames;
    private int[] entrySizes;
    /**
     * Offsets count from the start of the resource, header included.
     */
    private long[] entryOffsets;
    /**
     * How far into the resource the stream has been read; readEntry skips from here to the
     * requested entry.
     */
    private long dataPosition;

    public final DataInputStream readHeader(String name) {
        DataInputStream stream = null;
        InputStream is = GameCanvas2.openResource(getClass(), name);
        stream = new DataInputStream(is);
        try {
            stream.readByte();
            entryCount = stream.readInt();
            cipherMode = stream.readByte();
            cipherKey = stream.readByte();
            rangeStart = stream.readInt();
            rangeEnd = stream.readInt();

            entryNames = new char[entryCount][32];
            entrySizes = new int[entryCount];
            entryOffsets = new long[entryCount];

            for (int i = 0; i < entryCount; i++) {
                for (int j = 0; j < entryNames[i].length; j++) {
                    entryNames[i][j] = stream.readChar();
                }
                entrySizes[i] = stream.readInt();
                entryOffsets[i] = stream.readLong();
            }
            // Header bytes are 1 + 4 + 1 + 1 + 4 + 4 = 15, and each table row is 32 chars * 2 + 4
            // + 8 = 76 bytes, so 3 entries leave the stream at 243.
            dataPosition = 15 + 76 * entryCount;
        } catch (Exception e) {
            // On a read failure the stream is still returned, with an empty entry table.
            entryCount = 0;
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Takes the stream from readHeader; afterwards readEntry finds no rows, and so returns null,
     * until readHeader runs again.
     */
    public final void close(DataInputStream stream) {
        entryCount = 0;
        cipherMode = 0;
        cipherKey = 0;
        entryNames = null;
        entrySizes = null;
        entryOffsets = null;
        dataPosition = 0;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decoded bytes of the named entry, or null when no row has that name or the read
     * fails.
     */
    public final byte[] readEntry(DataInputStream stream, String name) {
        byte[] result = null;
        try {
            int target = -1;
            for (int i = 0; i < entryCount; i++) {
                String entryName = new String(entryNames[i]).trim();
                if (entryName.equals(name)) {
                    target = i;
                    break;
                }
            }
            if (target == -1) {
                return null;
            }
            // The stream only moves forward, so after readHeader entries must be requested in
            // increasing offset order; dataPosition then records the end of the bytes just read.
            stream.skipBytes((int) (entryOffsets[target] - dataPosition));
            result = new byte[entrySizes[target]];
            stream.readFully(result);
            dataPosition = entryOffsets[target] + result.length;

            // Undo the byte shift applied to the configured range of the entry
            if (cipherMode != 0) {
                // The range is clamped to the entry: a range of 2 to 100 on a 10-byte entry
                // changes bytes 2 to 9. Mode 1 subtracts the key and mode 2 adds it, wrapping
                // within a byte, so stored 5 with key 7 in mode 1 gives -2. Any other mode leaves
                // the bytes as read.
                int startIndex = rangeStart;
                int endIndex = rangeEnd;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                if (endIndex > result.length) {
                    endIndex = result.length;
                }
                for (int i = startIndex; i < endIndex; i++) {
                    switch (cipherMode) {
                        case 1:
                            result[i] -= cipherKey;
                            break;
                        case 2:
                            result[i] += cipherKey;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens path, reads its header and table into locals, returns the decoded bytes of the entry
     * called name and closes the stream, leaving the fields used by readEntry untouched. Returns
     * null when no row matches or on any exception.
     */
    public final byte[] loadEntry(String path, String name) {
        InputStream is = GameCanvas2.openResource(getClass(), path);
        DataInputStream stream = new DataInputStream(is);
        byte[] result = null;

        try {
            stream.readByte();
            int count = stream.readInt();
            byte cipherMode = stream.readByte();
            byte cipherKey = stream.readByte();
            int rangeStart = stream.readInt();
            int rangeEnd = stream.readInt();

            char[][] names = new char[count][32];
            int[] sizes = new int[count];
            long[] offsets = new long[count];

            for (int i = 0; i < count; i++) {
                for (int j = 0; j < names[i].length; j++) {
                    names[i][j] = stream.readChar();
                }
                sizes[i] = stream.readInt();
                offsets[i] = stream.readLong();
            }
            // Uses the same 15-byte header and 76-byte rows as readHeader.
            long dataStart = 15 + count * 76;
            int target = -1;

            for (int i = 0; i < count; i++) {
                String entryName = new String(names[i]).trim();
                if (entryName.equals(name)) {
                    target = i;
                    break;
                }
            }

            if (target != -1) {
                stream.skipBytes((int) (offsets[target] - dataStart));
                result = new byte[sizes[target]];
                stream.readFully(result);

                if (cipherMode != 0) {
                    int startIndex = rangeStart;
                    int endIndex = rangeEnd;
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    if (endIndex > result.length) {
                        endIndex = result.length;
                    }
                    for (int i = startIndex; i < endIndex; i++) {
                        switch (cipherMode) {
                            case 1:
                                result[i] -= cipherKey;
                                break;
                            case 2:
                                result[i] += cipherKey;
                                break;
                        }
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
            return null;
        }
        return result;
    }

    // Reads a UTF-16LE text resource; returns null if it lacks the FF FE byte order mark
    public static String readTextResource(String name) {
        try {
            InputStream is;
            if (name == null) {
                return null;
            }
            is = PackReader.class.getResourceAsStream(name);
            // A name without a leading '/' resolves against the default package.
            if (is == null) {
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            try {
                // The first two bytes must be FF FE; the finally block closes the stream even when
                // null is returned.
                int b1 = is.read();
                int b2 = is.read();
                if (b1 == 255 && b2 == 254) {
                    while (true) {
                        int low = is.read();
                        int high = is.read();
                        // A -1 from either read ends the text, so an odd trailing byte is dropped;
                        // bytes 0x41 then 0x00 form 'A'.
                        if ((low | high) < 0) {
                            break;
                        }
                        buffer.append((char)(low | high << 8));
                    }
                } else {
                    return null;
                }
                return buffer.toString();
            }
            finally {
                is.close();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves this method as is without being declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at run time, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...), and the
        // method never returns.
        throw (T) thrown;
    }
}
