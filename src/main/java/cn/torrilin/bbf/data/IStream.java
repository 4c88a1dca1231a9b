package cn.torrilin.bbf.data;

import java.io.IOException;

/**
 * 可定位的字节流，仿照 COM 的 IStream。
 */
public interface IStream
{
	/**
	 * 读一个字节。
	 * @return 读到的字节（0-255），到达流尾时返回 -1。
	 */
	int read() throws IOException;

	/**
	 * 读满缓冲区，除非到达流尾。
	 * @return 读到的字节数；缓冲区长度为 0 时返回 0，已在流尾时返回 -1。
	 */
	int read(byte[] bytes) throws IOException;

	void write(int b) throws IOException;

	void write(byte[] bytes) throws IOException;

	void write(byte[] bytes, int off, int len) throws IOException;

	/**
	 * 移动读写位置。
	 * @param origin 0 为流的开始，1 为当前位置，2 为流的结尾。
	 * @param offset 相对 origin 的偏移。
	 * @return 新的位置。seek(1, 0) 即取得当前位置。
	 */
	int seek(int origin, int offset) throws IOException;

	/**
	 * @return 从当前位置到流尾的字节数。
	 */
	int available() throws IOException;

	void flush() throws IOException;
}
