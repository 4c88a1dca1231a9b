/*
 * Keeps a byte array whose first size bytes are the stream's data, with one cursor shared by
 * reads, writes and seek.
 */
package cn.torrilin.bbf.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 内存中可增长的 IStream。写入覆盖当前位置并在需要时扩展数据，不会截短数据。
 */
public class ByteArrayStream implements IStream, Serializable
{
	private static final long serialVersionUID = 4637264861513315720L;

	/**
	 * Capacity may exceed size; bytes past size are not part of the data.
	 */
	private byte[] buffer;
	private int size;
	/**
	 * May lie beyond size after a seek; a later write there extends size, and the gap reads back
	 * as zero bytes.
	 */
	private int position;

	public ByteArrayStream()
	{
		buffer = new byte[64];
	}

	public ByteArrayStream(byte[] data)
	{
		// Copies the input, so later changes to the caller's array do not reach the stream.
		buffer = Arrays.copyOf(data, data.length);
		size = data.length;
	}

	@Override
	public int read()
	{
		if( position >= size )
			return -1;
		return buffer[position++] & 0xff;
	}

	@Override
	public int read(byte[] bytes)
	{
		if( bytes.length == 0 )
			return 0;
		int count = Math.min(bytes.length, size - position);
		// Zero or negative means the cursor is at or past the end of the data.
		if( count <= 0 )
			return -1;
		System.arraycopy(buffer, position, bytes, 0, count);
		position += count;
		return count;
	}

	@Override
	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
	}

	@Override
	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] bytes, int off, int len)
	{
		ensure(position + len);
		System.arraycopy(bytes, off, buffer, position, len);
		position += len;
	}

	private void ensure(int end)
	{
		// Grows to at least double the capacity: writing 10 bytes at position 60 of a 64-byte
		// buffer gives an end of 70 and a new capacity of 128.
		if( end > buffer.length )
			buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
		if( end > size )
			size = end;
	}

	@Override
	public int seek(int origin, int offset) throws IOException
	{
		int base;
		switch( origin )
		{
		case 0: base = 0; break;
		case 1: base = position; break;
		case 2: base = size; break;
		default: throw new IOException("Invalid seek origin: " + origin + ".");
		}
		// Only a seek before the start fails; a seek past the end is allowed.
		if( base + offset < 0 )
			throw new IOException("Seek before the beginning of the stream.");
		position = base + offset;
		return position;
	}

	@Override
	public int available()
	{
		return Math.max(0, size - position);
	}

	@Override
	public void flush()
	{
	}
}
