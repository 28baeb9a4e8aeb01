/*
 * Static helpers for filling, searching and copying arrays, setting bits and nibbles in longs,
 * insertion sorts over raw or key-mapped bytes, text template substitution, duration and date
 * formatting, deflate and inflate of UTF-8 text, and SHA-1 hashing to uppercase hex. The methods
 * share no mutable state. randomInt draws from the shared random source in BridgeConstants, and
 * shuffleBytes relies on Collections.shuffle. Several helpers build on others: replaceArgs on
 * replaceArg1, indexOfRow on indexOfByte, copyAllBytes on copyBytes, and hashHex on sha1.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class ByteUtils
{
    /**
     * A null array throws NullPointerException, and an empty array is left unchanged.
     */
    public static void fillInts(int value, int[] array)
    {
        for (int index = 0; index < array.length; index++)
        {
            array[index] = value;
        }
    }

    /**
     * Takes the array before the value, which is the reverse of fillInts.
     */
    public static void fillBooleans(boolean[] array, boolean value)
    {
        for (int index = 0; index < array.length; index++)
        {
            array[index] = value;
        }
    }

    /**
     * Rows may differ in length, and each row is filled up to its own length. A null row throws
     * NullPointerException.
     */
    public static void fillBytes2D(byte[][] matrix, byte value)
    {
        for (int row = 0; row < matrix.length; ++row)
        {
            for (int col = 0; col < matrix[row].length; ++col)
            {
                matrix[row][col] = value;
            }
        }
    }

    public static void fillInts2D(int[][] matrix, int value)
    {
        for (int row = 0; row < matrix.length; ++row)
        {
            for (int col = 0; col < matrix[row].length; ++col)
            {
                matrix[row][col] = value;
            }
        }
    }
    
    /**
     * Value that randomInt returns when its bound is not positive.
     */
    public static final int DEFAULT_VALUE = 0;

    static
    {
        new AtomicLong();
    }
    
    /**
     * Only null and the zero-length string give true, so a string of spaces counts as non-empty.
     */
    public static boolean isEmpty(final String value)
    {
        return (value == null) || (value.equals(""));
    }

    /**
     * A null array gives false instead of throwing. For a 3-byte array the valid indices are 0 to
     * 2, so index 3 gives false.
     */
    public static boolean isValidIndex(int index, final byte[] array)
    {
        if (array == null)
        {
            return false;
        }

        return index >= 0 && index < array.length;
    }

    /**
     * The long shift uses only the low 6 bits of bit, so bit 64 acts on bit 0. Example:
     * setBit(0b1010, 0, true) gives 0b1011, and setBit(0b1011, 1, false) gives 0b1001.
     */
    public static long setBit(long mask, int bit, boolean val)
    {
        if (val)
        {
            mask |= (1L << bit);
        }
        else
        {
            mask &= (~(1L << bit));
        }

        return mask;
    }

    /**
     * Replaces every literal %1% with arg1. Any exception, such as one from a null template or a
     * null arg1, is not thrown; its text is returned instead, so callers always get a string.
     */
    public static String replaceArg1(String template, String arg1)
    {
        try
        {
            template = template.replace("%1%", arg1);
        }
        catch (Exception e)
        {
            return e.toString();
        }

        return template;
    }

    /**
     * %1% is replaced first, so an arg1 that itself contains %2% is also rewritten by the second
     * pass. Example: "%1% vs %2%" with "A" and "B" gives "A vs B".
     */
    public static String replaceArgs(String template, String arg1, String arg2)
    {
        try
        {
            template = replaceArg1(template, arg1);
            template = template.replace("%2%", arg2);
        }
        catch (Exception e)
        {
            return e.toString();
        }

        return template;
    }

    /**
     * Permutes only the first size bytes in place and leaves the rest alone. A size that is zero,
     * negative or larger than the array does nothing.
     */
    public static void shuffleBytes(int size, byte[] array)
    {
        if (size > array.length || size <= 0)
        {
            return;
        }

        // Bytes are boxed into a list because Collections.shuffle works only on lists.
        ArrayList<Byte> list = new ArrayList<Byte>();

        for (int index = 0; index < size; index++)
        {
            list.add(array[index]);
        }

        Collections.shuffle(list);
        int listIndex = 0;

        for (int index = 0; index < size; index++)
        {
            array[index] = list.get(listIndex++);
        }
    }

    /**
     * Insertion sort over list positions 0 to length inclusive, so the list needs at least length
     * + 1 elements. A non-negative element is ranked by keys[element], and a negative element by
     * its own value. Each inner pass stops at the first pair already in order, so equal keys keep
     * their order. Example: keys {9, 3, 7} and items [0, 1, -1] sort ascending by the keys 9, 3,
     * -1 into [-1, 1, 0].
     */
    public static void sortBytesByKey(LinkedList<Byte> items, int length, boolean ascending, byte[] keys)
    {
        for (int i = 1; i < length + 1; ++i)
        {
            // The two branches differ only in the comparison: < moves smaller keys forward, and >
            // moves larger keys forward.
            if (ascending)
            {
                for (int j = i; j > 0; --j)
                {
                    byte jVal = (items.get(j) < 0) ? items.get(j) : keys[items.get(j)];
                    byte prevVal = (items.get(j - 1) < 0) ? items.get(j - 1) : keys[items.get(j - 1)];
                    if (jVal < prevVal)
                    {
                        final Byte temp = items.get(j);
                        items.set(j, items.get(j - 1));
                        items.set(j - 1, temp);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                for (int j = i; j > 0; --j)
                {
                    byte jVal = (items.get(j) < 0) ? items.get(j) : keys[items.get(j)];
                    byte prevVal = (items.get(j - 1) < 0) ? items.get(j - 1) : keys[items.get(j - 1)];
                    if (jVal > prevVal)
                    {
                        final Byte temp = items.get(j);
                        items.set(j, items.get(j - 1));
                        items.set(j - 1, temp);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds signed values, so a byte of 0xFF contributes -1. Example: {1, -2, 3} sums to 2.
     */
    public static int sumBytes(byte[] array)
    {
        int sum = 0;

        for (int index = 0; index < array.length; index++)
        {
            sum += array[index];
        }

        return sum;
    }

    /**
     * Swaps array[index] with array[0]. An out-of-range index, or index 0, leaves the array as it
     * is.
     */
    public static void swapWithFirst(int index, byte[] array)
    {
        if (index < 0 || index >= array.length || array.length <= 0 || index == 0)
        {
            return;
        }

        byte temp = array[index];
        array[index] = array[0];
        array[0] = temp;
    }

    /**
     * Gives null for a null array. Otherwise it returns a new list of boxed bytes, and changing
     * that list does not touch the array.
     */
    public static ArrayList<Byte> toByteList(byte[] array)
    {
        if (array == null)
        {
            return null;
        }

        ArrayList<Byte> list = new ArrayList<Byte>();

        for (int index = 0; index < array.length; index++)
        {
            list.add(array[index]);
        }

        return list;
    }
    
    /**
     * Each value is appended with a trailing comma, and then the last character is overwritten
     * with the closing bracket. Example: {1, 2} gives "[1,2]", and a null array gives "".
     */
    public static String arrayToString(int[] array) {
        if (array == null) return "";
        StringBuilder sbResult = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
        	sbResult.append(array[i]+",");        	
        }
        sbResult.setCharAt(sbResult.length()-1, ']');
        return sbResult.toString();
    }
    
    /**
     * Clears the 4 bits starting at bitShift, then ors in the low 4 bits of value. Example:
     * setNibble(4, 0x1A, 0xFF) first clears bits 4 to 7, giving 0x0F, then adds 0xA << 4, giving
     * 0xAF.
     */
    public static long setNibble(int bitShift, int value, long field) {
  	    long result = field & ~(0xFL << bitShift);
  	    result |= ((value & 0xFL) << bitShift);
  	    return result;
  	}
    
    /**
     * Splits a count of seconds into days, hours, minutes and seconds by repeated division. It
     * then joins only the non-zero parts, with no separators or units, and puts "-" in front of
     * negative input. Example: 3725 is 1 hour (3600), 2 minutes (120) and 5 seconds, so the result
     * is "125". An input of 0 gives "0".
     */
    public static String formatDuration(int value)
    {
        boolean positive = value >= 0;
        int original = value;
        value = Math.abs(value);

        int days = value / (24 * 60 * 60);
        value -= days * (24 * 60 * 60);
        
        int hours = value / (60 * 60);
        value -= hours * (60 * 60);
        
        int minutes = value / 60;
        value -= minutes * 60;
        
        int seconds = value;

        String result = positive ? "" : "-";
        result += days > 0 ? days + "" : "";
        result += hours > 0 ? hours + "" : "";
        result += minutes > 0 ? minutes + "" : "";
        result += seconds > 0 || original == 0 ? seconds + "" : "";

        return result;
    }

    /**
     * Sorts in place into descending order. Each element moves left while it is strictly greater
     * than its neighbour. Example: {1, 3, 2} becomes {3, 1, 2} and then {3, 2, 1}.
     */
    public static void insertionSort(byte[] array)
    {
        for (int index = 1; index < array.length; index++)
        {
            for (int index2 = index; index2 > 0; index2--)
            {
                if (array[index2] <= array[index2 - 1])
                {
                    break;
                }

                byte temp = array[index2];
                array[index2] = array[index2 - 1];
                array[index2 - 1] = temp;
            }
        }
    }
    
   /**
    * Array version of sortBytesByKey with the same rules. Positions 0 to length are sorted, so the
    * array needs length + 1 entries. A non-negative item is ranked by mappings[item], and a
    * negative item by its own value. Equal keys keep their original order.
    */
   public static void sortByMappedKey(byte[] items, int length, boolean ascending, byte[] mappings)
   {
       for (int i = 1; i < length + 1; ++i)
       {
            if (ascending)
            {
                for (int j = i; j > 0; --j)
                {
                    byte jVal = (items[j] < 0) ? items[j] : mappings[items[j]];
                    byte prevVal = (items[j - 1] < 0) ? items[j - 1] : mappings[items[j - 1]];
                    if (jVal < prevVal)
                    {
                        final byte temp = items[j];
                        items[j] = items[j - 1];
                        items[j - 1] = temp;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                for (int j = i; j > 0; --j)
                {
                    byte jVal = (items[j] < 0) ? items[j] : mappings[items[j]];
                    byte prevVal = (items[j - 1] < 0) ? items[j - 1] : mappings[items[j - 1]];
                    if (jVal > prevVal)
                    {
                        final byte temp = items[j];
                        items[j] = items[j - 1];
                        items[j - 1] = temp;
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first matching position, or -1. Later duplicates are never
     * reported.
     */
    public static int indexOfByte(byte value, byte[] array)
    {
        for (int index = 0; index < array.length; index++)
        {
            if (array[index] == value)
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Both edges are inclusive, so a rectangle at x 0 with width 10 contains x = 10. The test
     * therefore covers width + 1 columns.
     */
    public static boolean isInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight)
    {
        return x >= rectX && x <= (rectX + rectWidth) && y >= rectY && y <= (rectY + rectHeight);
    }

    /**
     * indexOf compares boxed Bytes with equals, so values match by content. Each call scans the
     * whole list.
     */
    public static void addIfAbsent(byte value, LinkedList<Byte> list)
    {
        if (list.indexOf(value) == -1)
        {
            list.add(value);
        }
    }

    /**
     * Returns the first matching position, or -1 when the value is absent.
     */
    public static int indexOfInt(int value, int[] array)
    {
        for (int index = 0; index < array.length; index++)
        {
            if (array[index] == value)
            {
                return index;
            }
        }

        return -1;
    }
    
    /**
     * Both ends are inclusive. An inverted range matches nothing, so inRange(5, 10, 0) is false.
     */
    public static boolean inRange(int value, int min, int max) {
    	if (max < min) return false;
    	return value >= min && value <= max;
    }

    /**
     * Checks each row in turn with indexOfByte and returns the first row that contains the value,
     * or -1. A null row throws NullPointerException.
     */
    public static int indexOfRow(final byte[][] array, byte value)
    {
        for (int index = 0; index < array.length; index++)
        {
            if (indexOfByte(value, array[index]) != -1)
            {
                return index;
            }
        }

        return -1;
    }
    
    /**
     * Compress a string to a byte array.
     */
    public static byte[] deflate(String text)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Closing the stream finishes the compressed data. Without the close, toByteArray
			// would return an incomplete stream.
			OutputStream out = new DeflaterOutputStream(baos);
			out.write(text.getBytes(Charset.forName("UTF-8")));
			out.close();
		}
		catch (IOException e)
		{
			// Output goes only to memory, so an IOException is rethrown as an AssertionError
			// rather than being declared.
			throw new AssertionError(e);
		}
		
		return baos.toByteArray();
    }
    
    /**
     * Decompress an array of bytes and return it as a string.
     */
    public static String inflate(byte[] bytes)
    {
    	// Input that is not valid deflate data raises a ZipException, which is an IOException and
    	// is rethrown as an AssertionError.
    	InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes));
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
			byte[] buffer = new byte[8192];
			int len;
			// Reads 8 KB at a time until read returns -1 at the end of the data.
			while((len = in.read(buffer)) > 0)
			{
			    baos.write(buffer, 0, len);
			}
		}
        catch (IOException e)
		{
			throw new AssertionError(e);
		}
        
		// Decodes as UTF-8, the same charset deflate encodes with.
		return new String(baos.toByteArray(), Charset.forName("UTF-8"));
    }

    /**
     * Copies all of src to the start of dest. Any failure, such as a shorter dest or a null array,
     * is swallowed, and dest is left unchanged.
     */
    public static void copyBytes(byte[] src, byte[] dest)
    {
        try
        {
            System.arraycopy(src, 0, dest, 0, src.length);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * dest must have at least as many rows as src. A null or too-short row pair is skipped inside
     * copyBytes.
     */
    public static void copyAllBytes(byte[][] src, byte[][] dest)
    {
    	for (int row = 0; row < src.length; row++)
    	{
    		copyBytes(src[row], dest[row]);
    	}
    }
    
    /**
     * Null input gives null. When decoding, input that does not end in "=" is returned unchanged.
     */
    public static String encodeOrDecode(String str, boolean encode)
    {
    	if (str == null)
    	{
    		return null;
    	}
    	
    	StringBuilder res = new StringBuilder();
    	
    	if (encode)
    	{
    		// Prefix the string with its length in hex.
    		if (str.length() < 16)
    		{
    			res.append("0");
    		}
    		
    		// The leading zero keeps the prefix at two hex digits for lengths under 16, so length
    		// 5 gives "05". Lengths of 256 or more give three digits.
    		res.append(Integer.toHexString(str.length()));
    		
    		// Append the string, then pad with random lowercase letters.
    		res.append(str);
    		
    		// Pads up to 32 characters with letters a to z. "hi" becomes "02hi" followed by 28
    		// random letters, and text that is already long enough gets no padding.
    		while (res.length() <  32)
    		{
    			res.append((char)(97 + randomInt(26)));
    		}
    		
    		// Get UTF-8 encoded version of whole string. 
    		byte[] encoded;
    		try {
				encoded = res.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return str;
			}
    		
    		for (int idx = 0; idx < 12; ++idx)
    		{
    			encoded[idx] ^= "".charAt(idx);
    		}
    		
    			str = Base64Codec.encode(encoded);
    	}
    	else
    	{
    		// The = char can only occur at the end of a base64 string.
    		if (str.endsWith("="))
    		{    	    		
	    		// Decode base64.
	    		byte[] decoded = Base64Codec.decode(str);
	    		
	    		// Xor spinner.
	    		for (int idx = 11; idx >= 0; --idx)
	    		{
	    			decoded[idx] ^= "".charAt(idx);
	    		}
	    		
	    		// UTF-8 decode string.
	    		try {
					res.append(new String(decoded, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return str;
				}

	    		// Retrieve length.
	    		int length = -1;
	    	    try
	    	    {
	    	    	// Only the first two characters are read as the hex length, which matches the
	    	    	// two-digit prefix written when encoding.
	    	    	length = Integer.parseInt(res.substring(0, 2), 16);
	    	    	
	    	    	if (length <= 0) return str;
	    	    }
	    	    catch (final NumberFormatException e)
	    	    {
	    	    	return "";
	    	    }
	    	    
	    	    // Return the section with the actual string.
	    	    if (res.length() >= 2 + length)
	    	    {
				    str = res.substring(2, 2 + length);
	    	    }
    		}
    	}
    	
    	return str;
    }
    
    /**
     * Prints the first length bytes to standard error as one comma-separated line after a fixed
     * label. A length larger than the array throws ArrayIndexOutOfBoundsException.
     */
    public static void printBytes(int length, byte[] bytes)
    {
    	System.err.print("cards[1]=" );
    	for (int idx = 0; idx < length; ++idx)
    	{
    		System.err.print(bytes[idx] + ",");
    	}
    	System.err.println();
    }
    
    public static String zeros(int count) {
    	if (count<=0) return "";
    	if (count==1) return "0";
    	return String.format("%0" + count + "", 0).replace("0", "0"); 
    }
    
    /**
     * Any failure, such as an invalid pattern or a null date, gives "". A new SimpleDateFormat is
     * built on each call, so no formatter instance is shared between calls.
     */
    public static String formatDate(Date date, String format) {
    	try {
    		return new SimpleDateFormat(format).format(date);
    	} catch (Exception ex) {
    		return "";
    	}
    }
    
    /**
     * The strict > keeps the first index of the largest value, so {4, 9, 9} gives 1. An empty
     * array throws ArrayIndexOutOfBoundsException at values[0].
     */
    public static int indexOfMax(int[] values) {
    	int index=0, max=values[0];
    	for(int i=1; i<values.length; i++){
    	    if(values[i]>max){ max=values[i]; index=i; }
    	}
    	return index;
    }
    
    /**
     * Joins the non-empty extra arguments in order into one salt and hashes the passcode and then
     * the salt with sha1. Each digest byte becomes two uppercase hex digits, so the 20-byte SHA-1
     * digest gives 40 characters. Any exception, including one from a null passcode, gives "".
     */
    public static String hashHex(String passcode, String... otherArgs) {
        String result = "";
        
        StringBuilder otherSalts = new StringBuilder();
        if (otherArgs.length > 0) {
        	for (int i=0; i<otherArgs.length; i++) {
        		if (!isEmpty(otherArgs[i])) otherSalts.append(otherArgs[i]);
        	}
        }

        try
        {     	
        	byte[] digestbytes = sha1(passcode, otherSalts.toString());
	        
	        final char[] hexArray = "0123456789ABCDEF".toCharArray();
	        
	        char[] hexchars = new char[digestbytes.length * 2];
	        
	        for ( int j = 0; j < digestbytes.length; j++ ) {
	            // Masking with 0xFF maps the signed byte into 0 to 255, so byte -1 becomes 255 and
	            // prints as "FF".
	            int v = digestbytes[j] & 0xFF;
	            hexchars[j * 2] = hexArray[v >>> 4];
	            hexchars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        
	        result = new String(hexchars);
        }
        catch (Exception e) {}

        return result;
    }
    
    public static long parseVersion(String version) {
    	if (version==null) return -1;
    	if (!version.matches("")) return -1;
    	long res = -1;
    	String[] digits = version.split("\\.");
    	try {
	    	 res = (Integer.parseInt(digits[0]) * 10000000) + 
	    			(Integer.parseInt(digits[1]) * 10000) +
	    			 Integer.parseInt(digits[2]);
    	} catch (Exception ex) {
    		res = -1;
    	}
    	return res;
    }
    
    /**
     * Feeds the passcode and then the salts into one SHA-1 digest, which gives the same result as
     * hashing the two byte sequences joined together. UTF-8 is tried first; if that throws, the
     * platform default charset is used.
     */
    public static byte[] sha1(String passcode, String salts) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA");
        try
        {
            digest.update(passcode.getBytes("UTF-8"));
        }
        catch (Exception ex)
        {
            digest.update(passcode.getBytes());
        }
        
      	try
        {
            digest.update(salts.getBytes("UTF-8"));
        }
        catch (Exception ex)
        {
            digest.update(salts.getBytes());
        }
      	
        return digest.digest();
    }
    
    /**
     * Reduces a random int modulo valueMax. A non-positive bound returns DEFAULT_VALUE instead of
     * dividing by zero.
     */
    public static int randomInt(int valueMax)
    {
        if (valueMax <= 0) return DEFAULT_VALUE;

        return Math.abs(BridgeConstants.random.nextInt()) % valueMax;
    }
    
    /**
     * Gives true if value equals any listed value, and false when no values are listed.
     */
    public static boolean containsByte(byte value, byte... otherValues)
    {
    	for (int i=0; i<otherValues.length; i++) {
    		if (value==otherValues[i]) return true;
    	}
    	return false;
    }
    
    public static boolean containsInt(int value, int... otherValues)
    {
    	for (int i=0; i<otherValues.length; i++) {
    		if (value==otherValues[i]) return true;
    	}
    	return false;
    }
    
    /**
     * A null value is never found, even when null is in the list. A null entry in the list simply
     * compares unequal.
     */
    public static boolean containsString(String value, String... otherValues)
    {
    	if (value==null) return false;
    	for (int i=0; i<otherValues.length; i++) {
    		if (value.equals(otherValues[i])) return true;
    	}
    	return false;
    }
    
	/**
	 * Takes the value before the array, like fillInts.
	 */
	public static void fillBytes(byte value, byte[] array)
    {
		for (int index = 0; index < array.length; index++)
		{
			array[index] = value;
		}
    }
}
