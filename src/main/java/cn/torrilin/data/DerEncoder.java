package cn.torrilin.data;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DerEncoder defines a method to write its DER encoding onto the stream provided.
 */
public interface DerEncoder {

	/**
	 * Write DER encoding onto the stream.
	 * 
	 * @param out
	 *            output stream
	 */
	void derEncode(OutputStream out) throws IOException;

}
