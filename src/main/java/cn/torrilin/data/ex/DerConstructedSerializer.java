package cn.torrilin.data.ex;

/**
 * DerConstructedSerializer is a sequence that have multiple fields to
 * serialize, add() can be called multiple times counting for all of these fields.
 * If a field is optional, just skip a add() call to create a hole in this
 * construct.
 *
 */
public interface DerConstructedSerializer {
	
	/**
	 * add a value serializer to this sequence.
	 * 
	 * @return serializer
	 */
	DerValueSerializer add();

}
