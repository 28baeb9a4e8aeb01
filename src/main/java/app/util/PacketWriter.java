/*
 * Builds outgoing binary messages in an in-memory buffer through DataOutputStream, which writes
 * multi-byte values big-endian. The two sized builders write a PacketBuffer as an int id, a
 * two-byte size placeholder and one or two header bytes. Then come the count-prefixed byte, int
 * and string sections, and finally the placeholder is patched with the total length. The chat and
 * triple builders write fixed layouts with no size field, and every builder returns null on
 * IOException.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter extends DataOutputStream
{
    public static final String[] DISCONNECT_REASONS = 
    {
    	"disconnected",
    	"connection timed out",
    	"connection failed on read",
    	"connection failed on write",
    	"garbage read in",
    	"security violation",
    	"user banned",
    	"duplicate ip"
    };
    
    /**
     * The same stream the DataOutputStream writes into, kept so the builders can read back the
     * bytes with toByteArray.
     */
    public final ByteArrayOutputStream buffer;
    
    public PacketWriter(ByteArrayOutputStream out)
    {
        super(out);

        this.buffer = out;
    }

    public static PacketWriter create(int initialSize)
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
        return new PacketWriter(baos);
    }

	/**
	 * Layout is packetId (4 bytes), size (2), sender, receiver, then each section as a short count
	 * followed by its elements. Only the counted entries of each PacketBuffer array are written.
	 */
	public static byte[] buildSizedPacket(int packetId, byte sender, byte receiver, PacketBuffer buff)
    {
		final short numBytes = buff.byteCount;
		final byte[] bytes = buff.bytes;
		final short numInts = buff.intCount;
		final int[] ints = buff.ints;
		final short numStrings = buff.stringCount;
		final String[] strings = buff.strings;
		
		try
		{
			PacketWriter writer = PacketWriter.create(9);
			writer.writeInt(packetId);
			writer.writeShort(0); // Will be set later
			
			writer.writeByte(sender);
			writer.writeByte(receiver);
			
			writer.writeShort(numBytes);
			for (short i = 0; i < numBytes; i++)
			{
				writer.writeByte(bytes[i]);
			}
			
			writer.writeShort(numInts);
			for (short i = 0; i < numInts; i++)
			{
				writer.writeInt(ints[i]);
			}
			
			writer.writeShort(numStrings);
			for (short i = 0; i < numStrings; i++)
			{
				writer.writeUTF(strings[i]);
			}
			
			// The size covers the whole packet, including the id and the size field, so an empty
			// buffer gives 4 + 2 + 1 + 1 + 3 * 2 = 14. It is written big-endian into bytes 4 and
			// 5, and the short cast wraps above 32767.
			short size = (short)writer.size();
			byte[] dataToSend = writer.buffer.toByteArray();

	        dataToSend[4] = (byte)((size & 0xff00) >> 8);
	        dataToSend[5] = (byte)(size & 0xff);
	        
	        return dataToSend;
		}
		catch (IOException ex)
		{
			return null;
		}
    }
	
	/**
	 * Same as buildSizedPacket but with no sender byte, so the header is one byte shorter and an
	 * empty buffer gives 13.
	 */
	public static byte[] buildPacketWithBytes(int packetId, byte receiver, PacketBuffer buff)
    {
		final short numBytes = buff.byteCount;
		final byte[] bytes = buff.bytes;
		final short numInts = buff.intCount;
		final int[] ints = buff.ints;
		final short numStrings = buff.stringCount;
		final String[] strings = buff.strings;
		
		try
		{
			PacketWriter writer = PacketWriter.create(9);
			writer.writeInt(packetId);
			writer.writeShort(0); // Will be set later
			
			writer.writeByte(receiver);
			
			writer.writeShort(numBytes);
			for (short i = 0; i < numBytes; i++)
			{
				writer.writeByte(bytes[i]);
			}
			
			writer.writeShort(numInts);
			for (short i = 0; i < numInts; i++)
			{
				writer.writeInt(ints[i]);
			}
			
			writer.writeShort(numStrings);
			for (short i = 0; i < numStrings; i++)
			{
				writer.writeUTF(strings[i]);
			}
			
			short size = (short)writer.size();
			byte[] dataToSend = writer.buffer.toByteArray();

	        dataToSend[4] = (byte)((size & 0xff00) >> 8);
	        dataToSend[5] = (byte)(size & 0xff);
	        
	        return dataToSend;
		}
		catch (IOException ex)
		{
			return null;
		}
    }


    /**
     * Writes the constant id 1, the channel byte, then the message as a two-byte length followed
     * by modified UTF-8, with no size field. A null message throws NullPointerException, which is
     * not caught here.
     */
    public static byte[] buildChatMessage(byte channel, String message)
    {
        try
        {
            PacketWriter writer = PacketWriter.create(19);
            writer.writeInt(1);
            writer.writeByte(channel);
            writer.writeUTF(message);
            return writer.buffer.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Fixed 11-byte layout: the constant id 2, the timer int, then commandId, reason and code,
     * with no size field.
     */
    public static byte[] buildTriplePacket(byte commandId, byte reason, byte code, int timer)
    {
        try
        {
            PacketWriter writer = PacketWriter.create(14);
            writer.writeInt(2);
            writer.writeInt(timer);
            writer.writeByte(commandId);
            writer.writeByte(reason);
            writer.writeByte(code);
            return writer.buffer.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

}
