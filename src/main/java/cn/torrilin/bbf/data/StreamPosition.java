/*
 * Records a stream's current offset when constructed, so comeBack can return to it with an
 * absolute seek.
 */
package cn.torrilin.bbf.data;

import java.io.IOException;

/**
 * 记住流的当前位置，以便之后回到该位置。
 */
public class StreamPosition
{
	private IStream stream;
	private int position;

	public StreamPosition(IStream stream) throws IOException
	{
		this.stream = stream;
		position = stream.seek(1, 0);
	}

	public void comeBack() throws IOException
	{
		stream.seek(0, position);
	}
}
