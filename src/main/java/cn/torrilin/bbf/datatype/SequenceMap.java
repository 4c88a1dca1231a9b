/*
 * Keeps named Variant values in insertion order and persists them. A hash map gives lookups by
 * name, and a parallel list of names fixes the order used by iteration, index access and save.
 * save writes a version, the entry count, each name with its type-tagged value, then a trailing
 * byte block; load clears the map and reads that back, so the trailing block survives a round
 * trip. fromObject and toObject copy between a map and the MapItem-annotated fields of an object.
 */
package cn.torrilin.bbf.datatype;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SequenceMap implements PersistStream, Iterable<MapEntry>, Serializable
{
	private static final long serialVersionUID = -2180182221728323706L;

	/**
	 * Calls size, getName and getValue on every step, so it reads the live map; calling next past
	 * the end fails in the name list.
	 */
	private class SequenceMapIterator implements Iterator<MapEntry>
	{
		private SequenceMap map;
		private int index;

		public SequenceMapIterator(SequenceMap sequenceMap)
		{
			map = sequenceMap;
			index = 0;
		}

		@Override
		public boolean hasNext()
		{
			if( index < map.size() )
				return true;
			return false;
		}

		@Override
		public MapEntry next()
		{
			int n = index++;
			return new MapEntry(map.getName(n),map.getValue(n));
		}

		@Override
		public void remove()
		{
			throw new RuntimeException("remove is not implemented.");
		}

	}

	private static UUID s_classid = UUID.fromString("488DF72B-B198-4200-8A2F-CD209D299A44");
	private boolean dirty = false;
	private Map<String,Variant> map = new HashMap<String,Variant>();
	private List<String> names = new ArrayList<String>();
	/**
	 * Trailing bytes that load reads and save writes back unchanged.
	 */
	private byte[] ext = new byte[0];
	
	/**
	 * A name already present keeps its position and only gets the new value, so names never holds
	 * duplicates.
	 */
	public void add(String name, Variant val)
	{
		if( ! map.containsKey(name) )
		{
			names.add(name);
		}
		map.put(name,val);
		dirty = true;
	}

	public void add(String name, Object val) throws Exception
	{
		add(name,new Variant(val));
	}
	
	public Variant get(String name)
	{
		return map.get(name);
	}
	
	/**
	 * value must not be null; a missing name compares value against null.
	 */
	public boolean equals(String name, Variant value)
	{
		return value.equals( map.get(name) );
	}
	
	public void remove(String name)
	{
		if( ! map.containsKey(name) )
			return;
		for(int i=names.size()-1;i>=0;i--)
		{
			if( names.get(i).equals(name) )
				names.remove(name);
		}
		map.remove(name);
		dirty = true;
	}
	
	public int size()
	{
		return names.size();
	}
	
	public String getName(int n)
	{
		return names.get(n);
	}

	public Variant getValue(int n)
	{
		return map.get(names.get(n));
	}

	public void removeAll()
	{
		names.clear();
		map.clear();
	}
	
	public boolean contains(String name)
	{
		return map.containsKey(name);
	}

	@Override
	public UUID getClassID()
	{
		return s_classid;
	}

	@Override
	public void save(IStream sos, boolean clearDirty) throws IOException
	{
		byte[] version = {1,0,0,0};
		sos.write(version);
		
		DataStream dos = new DataStream(sos);
		
		dos.write(names.size());
		for(int i=0;i<names.size();i++)
		{
			String name = names.get(i);
			dos.write(name);
			// Values are written with their type tag, because load reads them with readFrom(dis)
			// and supplies no type.
			map.get(name).writeTo(dos,true,clearDirty);
		}

		if( clearDirty )
			dirty = false;

		dos.write(ext);
	}

	@Override
	public void load(IStream sis) throws IOException
	{
		removeAll();
		
		byte[] version = {1,0,0,0};
		if( sis.read(version) != version.length )
		    throw new IOException("End of stream reached.");
		
		if( version[0] != 1 )
			throw new IOException("High version data: "+version[0]+".");
		
		DataStream dis = new DataStream(sis);
		// Entries pass through add, which rebuilds the saved order.
		for(int len = dis.readLong();len>0;len--)
		{
			String name = dis.readString();
			Variant v = Variant.readFrom(dis);
			add(name,v);
		}
		ext = dis.readBytes();
		dirty = false;
	}

	/**
	 * Also dirty when a nested value of type 140 or 9 reports dirty, or when its accessor throws.
	 */
	@Override
	public boolean isDirty()
	{
		if( dirty )
			return true;
		for(Variant v:map.values())
		{
			PersistStream ps = null;
			
			try
			{
				if( v.getVT() == 140 )
				{
					ps = v.getListVal();
				}
				else if( v.getVT() == 9 )
				{
					ps = v.getDispVal();
				}
				else
				{
					continue;
				}
				
			}
			catch(Exception ex)
			{
				return true;
			}
			
			if( ps != null && ps.isDirty() )
				return true;
		}
		return false;
	}
	
	@Override
	public Iterator<MapEntry> iterator()
	{
		return new SequenceMapIterator(this);
	}
	
	/**
	 * Annotated fields of each class, cached on first use.
	 */
	private static final Map<Class<?>,List<Field>> MAP_FIELDS = new HashMap<Class<?>,List<Field>>();
	private static List<Field> getMapFields(Class<?> cls)
	{
		List<Field> fields = MAP_FIELDS.get(cls);
		if( fields != null ) return fields;
		
		fields = new ArrayList<Field>();
		// Only fields declared by the exact class are scanned, not those of superclasses.
		for(Field f:cls.getDeclaredFields())
		{
			if( f.getAnnotation(MapItem.class) != null )
			{
				f.setAccessible(true);
				fields.add(f);
			}
		}
		MAP_FIELDS.put(cls, fields);
		return fields;
	}
	
	/**
	 * Null fields are skipped, so they are absent from the map rather than stored.
	 */
	public static SequenceMap fromObject(Object obj) throws Exception
	{
		SequenceMap map = new SequenceMap();
		for(Field f:getMapFields(obj.getClass()))
		{
			Object value = f.get(obj);
			if( value == null )
				continue;
			map.add(f.getName(), value);
		}
		return map;
	}

	/**
	 * Fields with no matching name in the map keep their current value.
	 */
	public void toObject(Object obj) throws IllegalArgumentException, IllegalAccessException
	{
		for(Field f:getMapFields(obj.getClass()))
		{
			Variant var = map.get(f.getName());
			if( var == null )
				continue;
			f.set(obj, var.getValue());
		}
	}

}
