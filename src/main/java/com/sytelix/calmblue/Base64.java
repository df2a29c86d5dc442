package com.sytelix.calmblue;

class Base64
{
	private Base64() { }

	static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static byte[] encodeData = new byte[64];
	
	static
	{
		// initialize the encoding binary array
		for(int i = 0; i < 64; i++)
		{
			encodeData[i] = (byte)charSet.charAt(i);
		}
	}
	
	public static String encode(String s)
	{
		return Base64.encode(s.getBytes());
	}

	public static String encode(byte[] data)
	{
		return Base64.encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int start, int length)
	{
		// state counts the bytes of the current 3-byte group
		int state = 0;
		byte oldByte = 0, current;
		// Output size: 4 chars per started 3-byte group plus one LF per full 72 input bytes; e.g.
		// length 100 gives 136 + 1 = 137 bytes.
		byte[] result = new byte[((length + 2) / 3) * 4 + (length / 72)];
		int resultIndex = 0, charCount = 0;
		
		for(int i = start; i < start + length; i++)
		{
			current = data[i];
			switch(++state)
			{
			case 1:
				result[resultIndex++] = encodeData[(current >> 2) & 0x3f];
				break;
			case 2:
				result[resultIndex++] = encodeData[((oldByte << 4) & 0x30) | ((current >> 4) & 0xf)];
				break;
			case 3:
				result[resultIndex++] = encodeData[((oldByte << 2) & 0x3c) | ((current >> 6)  & 0x3)];
				result[resultIndex++] = encodeData[current & 0x3f];
				state = 0;
				break;
			default:
				break;
			}
			// break lines in 72 chars
			charCount++;
			// The counter advances once per input byte, so a LF follows every 72 input bytes (96
			// output chars), not every 72 output chars.
			if(charCount >= 72)
			{
				result[resultIndex++] = 10; // LF
				charCount = 0;
			}
			oldByte = current;
		}

		// A leftover of 1 or 2 bytes gets its final partial char and '=' (61) padding up to a
		// multiple of 4.
		switch(state)
		{
		case 1:
			result[resultIndex++] = encodeData[(oldByte << 4) & 0x30];
			result[resultIndex++] = 61;
			result[resultIndex++] = 61;
			break;
		case 2:
			result[resultIndex++] = encodeData[(oldByte << 2) & 0x3c];
			result[resultIndex++] = 61;
			break;
		default: 
			break;
		}
		
		return new String(result);
	}

	public static byte[] decode(String s)
	{
		// encode() breaks lines with LF; they carry no data
		s = s.replace("\n", "");
		// determine the decoded length
		int len = (s.length() + 3) / 4 * 3;
		if(s.endsWith("=")) len--;
		if(s.endsWith("==")) len--;
		byte[] decodedData = new byte[len];
		
		try
		{
			int i = 0;
			for(; i < s.length(); i++)
			{
			    int idx = Base64.charSet.indexOf(s.charAt(i));
			    // Decoding stops at the first char outside charSet, such as '=', and leaves the
			    // rest of the array as zeros.
			    if (idx == -1) break;
				switch(i%4)
				{
				case 0:
					decodedData[i * 3 / 4] = (byte)(idx << 2);
					break;
				case 1:
					decodedData[i * 3 / 4] |= (byte)((idx >> 4) & 0x3);
					decodedData[i * 3 / 4 + 1] = (byte)(idx << 4);
					break;
				case 2:
					decodedData[i * 3 / 4] |= (byte)((idx >> 2) & 0xf);
					decodedData[i * 3 / 4 + 1] = (byte)(idx << 6);
					break;
				case 3:
					decodedData[i * 3 / 4] |= (byte)(idx & 0x3f);						
					break;
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// leave the unknown data set to 0x00
		}

		return decodedData;
    }    
}
