package cn.torrilin.data.ex;

/**
 * Receives a tree of DER values for output in some other form, with tags given as strings.
 */
public interface DerValueSerializer {
	
	/**
	 * Called when a simple value is written.
	 */
	void writeSimple(String tagString, String value);
	
	
	/**
	 * Called when a constructed value is written. Nodes contained by this
	 * value are written through the serializers returned by the add method
	 * of the result.
	 */
	DerConstructedSerializer writeConstructed(String tagString);
}
