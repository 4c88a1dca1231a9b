/*
 * Read-only pair of an entry name and its Variant, built for each step of the SequenceMap
 * iterator.
 */
package cn.torrilin.bbf.datatype;

public class MapEntry
{
	public String getName()
	{
		return name;
	}
	
	public Variant getValue()
	{
		return value;
	}

	private String name;
	private Variant value;
	public MapEntry(String name, Variant value)
	{
		super();
		this.name = name;
		this.value = value;
	}

}
