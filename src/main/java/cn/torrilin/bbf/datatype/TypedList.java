/*
 * Holds an ordered list of Variants that must all share one type code; every add and set checks
 * it. save writes the type once, then the count and each element without its own type tag. load
 * reads the type back and passes it to every element read. Equality and hashing follow the
 * elements in order, and isDirty looks into nested list or dispatch elements.
 */
package cn.torrilin.bbf.datatype;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TypedList implements PersistStream, Iterable<Variant>, Serializable
{
	private static final long serialVersionUID = -5089665756674044792L;
	
	private List<Variant> list;
	private int vt;
	
	/**
	 * Size XORed with every element's hash; vt is left out, which still agrees with equals.
	 */
	public int hashCode()
	{
		int n = list.size();
		for (Variant v:list)
			n ^= v.hashCode();
		return n;
	}
	
	/**
	 * Equal only with the same type and pairwise equal elements in the same order.
	 */
	public boolean equals(Object obj)
	{
		if( obj == this ) return true;
		if( ! (obj instanceof TypedList) )
			return false;
		TypedList tmp = (TypedList)obj;
		if( vt != tmp.vt || list.size() != tmp.list.size() ) return false;
		
		for(int i=list.size()-1;i>=0;i--)
		{
			if( ! list.get(i).equals(tmp.list.get(i)) )
				return false;
		}
		return true;
	}

	private boolean dirty = false;	
	public int getVT()
	{
		return vt;
	}
	
	public TypedList( int vt )
	{
		this.vt = vt;
		list = new ArrayList<Variant>();
	}

	public TypedList( int vt, int size )
	{
		this.vt = vt;
		list = new ArrayList<Variant>(size);
	}
	
	public Variant get(int index)
	{
		return list.get(index);
	}

	/**
	 * A value of another type throws before the list changes.
	 */
	public void set(int index, Variant value ) throws Exception
	{
		if( value.getVT() != vt )
			throw new Exception("Not the kind of array");
		list.set(index, value);
		dirty = true;
	}
	
	public void add(int index, Variant value ) throws Exception
	{
		if( value.getVT() != vt )
			throw new Exception("Not the kind of array");
		list.add(index, value);
		dirty = true;
	}

	public void add(Variant value) throws Exception
	{
		if( value.getVT() != vt )
			throw new Exception("Not the kind of array");
		list.add(value);
		dirty = true;
	}

	public void add( int index, Object value ) throws Exception
	{
		add(index, new Variant(value));
	}

	public void add( Object value ) throws Exception
	{
		add( new Variant(value) );
	}

	public void remove(int index)
	{
		list.remove(index);
		dirty = true;
	}
	
	public void removeAll()
	{
		list.clear();
		dirty = true;
	}
	
	public int size()
	{
		return list.size();
	}
	
	public static final UUID s_classid = UUID.fromString("443E74E3-473A-4948-A919-BDAFE640C8DF");
	
	@Override
	public UUID getClassID() 
	{
		return s_classid;
	}

	/**
	 * The type goes through a single write call on the raw stream, matching the single read in
	 * load, before the count and elements go through DataStream.
	 */
	@Override
	public void save(IStream sos, boolean clearDirty) throws IOException 
	{
		sos.write(vt);
		DataStream dos = new DataStream(sos);
		dos.write( list.size() );
		
		for( Variant var : list )
		{
			// false omits each element's type tag, since load supplies the list's type.
			var.writeTo(dos, false, clearDirty);
		}
		
		if( clearDirty )
			dirty = false;
	}

	@Override
	public void load(IStream sis) throws IOException 
	{
		// removeAll marks the list dirty; the flag is cleared again once loading ends.
		removeAll();
		vt = sis.read();
		DataStream dis = new DataStream(sis);
		for(int len = dis.readLong();len>0;len--)
		{
			Variant v = Variant.readFrom(dis, vt);
			list.add(v);
		}
		dirty = false;
	}
	
	@Override
	public String toString()
	{
		// Two elements a and b give [a,b]: the last comma is deleted, and an empty list gives [].
		StringBuffer sb = new StringBuffer("[");
		for (Variant v:list)
		{
			sb.append( v.toString() );
			sb.append(",");
		}
		if( !list.isEmpty() )
			sb.delete(sb.length()-1, sb.length());
		sb.append("]");
		return sb.toString();
	}

	@Override
	public boolean isDirty() 
	{
		if( dirty )
			return true;
		// Only list and dispatch elements can hold nested state; an accessor that throws counts as
		// dirty.
		if( vt == Variant.VT_LIST
			|| vt== Variant.VT_DISPATCH )
		{
			for (Variant v:list)
			{
				PersistStream ps = null;
				
				try
				{
					if( vt == Variant.VT_LIST )
					{
						ps = v.getListVal();
					}
					else
					{
						ps = v.getDispVal();
					}
					
				}
				catch(Exception ex)
				{
					return true;
				}
				
				if( ps != null && ps.isDirty() )
					return true;
			}
		}
		return false;
	}

	@Override
	public Iterator<Variant> iterator()
	{
		return list.iterator();
	}
}
