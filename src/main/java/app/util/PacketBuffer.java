/*
 * Holds one message as three parallel sections of bytes, ints and strings, each with its own fill
 * count and read cursor. Content comes either from readFrom, which reads a count-prefixed section
 * of each type from a stream, or from the write methods, which append and grow an array by 64
 * slots when it is full. The read methods consume each section in order, and readLong takes two
 * ints. readFrom and resetCounts leave the cursors alone, so callers rewind them with
 * resetReadPositions before reading again.
 */
package app.util;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketBuffer
{
    public byte[] bytes;
    public int[] ints;
    public String[] strings;

    /**
     * Number of valid entries in each array. The arrays may be longer, and slots past these counts
     * hold leftovers.
     */
    public short byteCount;
    public short intCount;
    public short stringCount;

    /**
     * Index the next read will use. Reads are bounded only by array length, not by the counts, so
     * reading past a count returns a leftover or default entry, or throws
     * ArrayIndexOutOfBoundsException.
     */
    public short byteReadPos;
    public short intReadPos;
    public short stringReadPos;

    public PacketBuffer(int numBytes, int numInts, int numStrings)
    {
        this.bytes = new byte[numBytes];
        this.ints = new int[numInts];
        this.strings = new String[numStrings];     
        resetCounts();
    }

    public final void resetCounts()
    {
        this.byteCount = 0;
        this.intCount = 0;
        this.stringCount = 0;
    }

    /**
     * Expects three sections in turn: bytes, ints, then modified-UTF-8 strings, each preceded by a
     * short count. An array is replaced only when the count exceeds its length; otherwise it is
     * reused, and entries past the new count stay as they were.
     */
    public final void readFrom(DataInputStream input) throws IOException
    {
        final short numBytes = readCount(input);
        // checkCapacity runs only when an array must grow, so the 1024 limit does not apply to
        // counts that fit the current array.
        if (numBytes > this.bytes.length)
        {
            checkCapacity(numBytes);
            this.bytes = new byte[numBytes];
        }
        this.byteCount = numBytes;
        for (int i = 0; i < this.byteCount; i++)
        {
            this.bytes[i] = input.readByte();
        }

        final short numInts = readCount(input);
        if (numInts > this.ints.length)
        {
            checkCapacity(numInts);
            this.ints = new int[numInts];
        }
        this.intCount = numInts;
        for (int i = 0; i < this.intCount; i++)
        {
            this.ints[i] = input.readInt();
        }

        final short numStrings = readCount(input);
        if (numStrings > this.strings.length)
        {
            checkCapacity(numStrings);
            this.strings = new String[numStrings];
        }
        this.stringCount = numStrings;
        for (int i = 0; i < this.stringCount; i++)
        {
            this.strings[i] = input.readUTF();
        }
    }

    /**
     * A count read with its sign bit set is negative and is rejected with an IOException.
     */
    private static short readCount(DataInputStream input) throws IOException
    {
        final short count = input.readShort();
        if (count < 0)
        {
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }

    /**
     * Rejects counts of 1024 or more, so 1023 is the largest count accepted.
     */
    private static void checkCapacity(short count) throws IOException
    {
        if (count >= 1024)
        {
            throw new IOException("Element count too large: " + count);
        }
    }

    public final byte readByte()
    {
        return this.bytes[this.byteReadPos++];
    }


    public final int readInt()
    {
        return this.ints[this.intReadPos++];
    }

    /**
     * Rebuilds a long from a high int followed by a low int, with the low int treated as unsigned.
     * Example: 1 and -1 give 0x1FFFFFFFF.
     */
    public final long readLong()
    {
        final int n1 = this.ints[this.intReadPos++];
        final int n2 = this.ints[this.intReadPos++];
        long result = (long) n1 << 32;
        result |= (n2 >= 0) ? (long) n2 : 0x80000000L | (long) (n2 & 0x7fffffff);
        return result;
    }


    public final String readString()
    {
        return this.strings[this.stringReadPos++];
    }

    /**
     * A full array grows by 64 slots; an empty array of length 0 becomes 64. A full array already
     * holding 1024 or more entries is not grown, so the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void writeByte(byte value)
    {
        if (this.byteCount == this.bytes.length && this.byteCount < 1024)
        {
            final byte[] temp = new byte[this.bytes.length + 64];
            System.arraycopy(this.bytes, 0, temp, 0, this.bytes.length);
            this.bytes = temp;
        }
        this.bytes[this.byteCount++] = value;
    }

    public final void writeInt(int value)
    {
        if (this.intCount == this.ints.length && this.intCount < 1024)
        {
            final int[] temp = new int[this.ints.length + 64];
            System.arraycopy(this.ints, 0, temp, 0, this.ints.length);
            this.ints = temp;
        }
        this.ints[this.intCount++] = value;
    }


    /**
     * Stores null as "", so readString never returns null for a written entry.
     */
    public final void writeString(String value)
    {
        if (this.stringCount == this.strings.length && this.stringCount < 1024)
        {
            final String[] temp = new String[this.strings.length + 64];
            System.arraycopy(this.strings, 0, temp, 0, this.strings.length);
            this.strings = temp;
        }
        if (null == value)
        {
            this.strings[this.stringCount++] = "";
        }
        else
        {
            this.strings[this.stringCount++] = value;
        }
    }

    public final void resetReadPositions()
    {
        this.byteReadPos = 0;
        this.intReadPos = 0;
        this.stringReadPos = 0;
    }


    /**
     * Shows only counted entries. Example: bytes {1, 2}, no ints and the string "a" give [[ 1, 2
     * ], [  ], [ "a" ]].
     */
    @Override
    public final String toString()
    {
        final StringBuilder buildString = new StringBuilder("[[ ");

        for (int i = 0; i < this.byteCount; i++)
        {
            if (i > 0)
            {
                buildString.append(", ");
            }
            buildString.append(this.bytes[i]);
        }
        buildString.append(" ], [ ");

        for (int i = 0; i < this.intCount; i++)
        {
            if (i > 0)
            {
                buildString.append(", ");
            }
            buildString.append(this.ints[i]);
        }
        buildString.append(" ], [ ");

        for (int i = 0; i < this.stringCount; i++)
        {
            if (i > 0)
            {
                buildString.append(", ");
            }
            buildString.append("\"" + this.strings[i] + "\"");
        }
        buildString.append(" ]]");

        return buildString.toString();
    }
}
