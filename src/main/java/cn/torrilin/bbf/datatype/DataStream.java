/*
 * Reads and writes booleans, ints, doubles, dates, UUIDs, strings, byte arrays and persistable
 * objects in a little-endian binary layout over an IStream. The stream defaults to an in-memory
 * one. Each reader consumes exactly the bytes its matching writer produced, so values must be read
 * back in the order they were written. The class is itself persistable: save writes a version
 * header, the whole buffered content as one length-prefixed block (deflated when the compress
 * attribute is set) and the attribute map. load reverses that and keeps the decoded block as the
 * new in-memory stream.
 */
package cn.torrilin.bbf.datatype;

import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.data.StreamPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class DataStream implements PersistStream, Serializable
{
	private static final long serialVersionUID = -1730322622283553833L;
	
	private boolean dirty = false;
	
	public SequenceMap getAttributes()
	{
		return attributes;
	}
	
	/**
	 * Named settings saved after the content block; save and load consult only its compress and
	 * encryption entries.
	 */
	private SequenceMap attributes = new SequenceMap();
	
	/**
	 * Reads and writes go straight to source from its current position, with no copy.
	 */
	public DataStream(IStream source)
	{
		stm = source;
	}
	
	public DataStream()
	{
		stm = new ByteArrayStream();
	}
	
	public IStream getStream()
	{
		return stm;
	}
	
	/**
	 * Rewinds so data written earlier can be read back; the IOException is rethrown unchecked, so
	 * callers need no throws clause.
	 */
	public void reset()
	{
		try
		{
			stm.seek(0, 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
    /**
     * Needs two bytes, both 0xFF for true or both 0x00 for false; a mixed pair such as FF 00 is
     * rejected, and so is input that ends before either byte.
     */
    public boolean readBoolean() throws IOException 
    {
    	int firstByte = stm.read();
		if( firstByte < 0 ) 
		{
		    throw new IOException("End of stream reached.");
		}
		int secondByte = stm.read();
		if( secondByte < 0 ) 
		{
		    throw new IOException("End of stream reached.");
		}
		if( secondByte == 0xff && firstByte == 0xff )
		    return true;
		if( secondByte == 0x00 && firstByte == 0x00 )
		    return false;
		throw new IOException("Not a valid boolean.");
    }
    
    /**
     * Reads four bytes into a 32-bit int, least significant byte first; for example 01 02 00 00
     * gives 0x0201 = 513.
     */
    public int readLong() throws IOException
    {
       	byte[] bytes = new byte[4];
       	if( stm.read(bytes) != bytes.length ) 
    		throw new IOException("End of stream reached.");

		// The top byte is not masked, so its sign extends through the result and FF FF FF FF reads
		// as -1.
		int n = bytes[3];
		n = (n << 8) + (bytes[2] & 0xff);
		n = (n << 8) + (bytes[1] & 0xff);
		n = (n << 8) + (bytes[0] & 0xff);

		return n;
   
    }
    
    /**
     * Decodes the layout of write(UUID): one little-endian 32-bit field, two little-endian 16-bit
     * fields, then eight bytes, first byte most significant.
     */
    public UUID readUUID() throws IOException
    {
    	// Both ints are sign-extended to longs; the shift by 32 drops h's extension, and the masks
    	// below strip l's.
    	long h = readLong();
    	long l = readLong();
    	// The second int arrives with its 16-bit halves swapped, so they are exchanged back before
    	// being joined under the high 32 bits.
    	h = (h << 32) | (l >> 16) & 0xffffL | (l & 0xffffL) << 16;
    	
       	byte[] bytes = new byte[8];
       	if( stm.read(bytes) != bytes.length ) 
    		throw new IOException("End of stream reached.");

    	// Eight 8-bit shifts push every earlier bit of l out, so l ends up holding only these
    	// eight bytes.
    	for (int i = 0; i < 8; i++)
		{
			l = (l << 8) + (bytes[i] & 0xff);
		}
    	return new UUID(h,l);
    }

    /**
     * The prefix counts UTF-16 code units, not bytes, so a prefix of 3 reads 6 bytes.
     */
    public String readString() throws IOException
	{
    	int len = readLong();

       	byte[] bytes = new byte[len << 1];
       	if( bytes.length != stm.read(bytes) )
       		throw new IOException("End of stream reached.");
       
       	return new String(bytes, s_charset);
	}

    /**
     * Reads 8 little-endian bytes as a double holding the number of days
     * since 1899-12-30 and converts it to a date rounded to the second.
     */
    public Date readDate() throws IOException
	{
       	byte[] bytes = new byte[8];
       	if( stm.read(bytes) != bytes.length ) 
    		throw new IOException("End of stream reached.");

       	long l = 0;	//least significant byte at last.

		for (int i = 7; i >= 0; i--)
		{
			l = (l << 8) + (bytes[i] & 0xff);
		}
       
       	double d = Double.longBitsToDouble(l);
       	// Days become seconds, e.g. 1.5 gives 129600; the next line rounds to whole seconds,
       	// scales to milliseconds and adds the zero point.
       	d *= 24*3600;
       	l = Math.round(d) * 1000 + getStartTime();
       	return new Date(l);
	}
	
    public double readDouble() throws IOException
	{
       	byte[] bytes = new byte[8];
       	if( stm.read(bytes) != bytes.length ) 
    		throw new IOException("End of stream reached.");

       	long l = 0;
       	// Bytes are assembled last to first, so the first byte read ends up as the lowest bits of
       	// the IEEE 754 value.
       	for (int i = 7; i >= 0; i--)
		{
			l = (l << 8) + (bytes[i] & 0xff);
		}
       	return Double.longBitsToDouble(l);
	}

    /**
     * A zero length returns an empty array without reading; otherwise all len bytes must be
     * available.
     */
    public byte[] readBytes() throws IOException 
	{
    	int len = readLong();

    	byte[] bytes = new byte[len];
       	if( len > 0 && bytes.length != stm.read(bytes) )
       		throw new IOException("End of stream reached.");
       
       	return bytes;
	}
	
    /**
     * Lists carry no class-id prefix (see write(PersistStream)), so the list is built directly,
     * and load replaces the element type given here.
     */
    public TypedList readArray() throws IOException
	{
    	TypedList list = new TypedList(0);
    	list.load(stm);
    	return list;
	}
	
	/**
	 * Class ids readObject can resolve, each mapped to the class it instantiates.
	 */
	private static final Map<UUID,String> s_classids = new HashMap<UUID,String>(); 
	static
	{
		s_classids.put( UUID.fromString("488DF72B-B198-4200-8A2F-CD209D299A44"), "cn.torrilin.bbf.datatype.SequenceMap" );
		s_classids.put( UUID.fromString("07BAA165-2032-4D3E-B778-53B873E92ECD"), "cn.torrilin.bbf.datatype.DataStream" );
		s_classids.put( UUID.fromString("9795CA67-52A4-4D7B-B2B5-7955671AEDC8"), "cn.torrilin.bbf.datatype.DataStorage" );
	}
	
    /**
     * Reads the class id, creates the class through its no-argument constructor and lets the new
     * object load itself from the same stream.
     */
    public PersistStream readObject() throws Exception
	{
       	UUID uuid = readUUID();
		String clsPath = s_classids.get(uuid);
		if( clsPath == null )
			throw new Exception("CLSID not found: "+uuid+".");
		Class cls = Class.forName(clsPath);
		PersistStream ps = (PersistStream)cls.newInstance();
		ps.load(stm);
       	return ps;
	}
	
	/**
	 * Only sets the attribute; the deflating happens in save.
	 */
	public void compress()
	{
		attributes.add("compress", new Variant("deflate"));
	}
	
	public void flush() throws IOException
	{
		stm.flush();
	}
	
	public void write(boolean b) throws IOException
	{
		if( b )
		{
			stm.write(0xff);
			stm.write(0xff);
		}
		else
		{
			stm.write(0x00);
			stm.write(0x00);
		}
	}

	/**
	 * Low byte first, e.g. 513 becomes 01 02 00 00.
	 */
	public void write(int n) throws IOException 
	{
		stm.write(n & 0xff);
		stm.write(n >> 8 & 0xff);
		stm.write(n >> 16 & 0xff);
		stm.write(n >> 24 & 0xff);
	}
	
	public void write(UUID uuid) throws IOException
	{
		long h = uuid.getMostSignificantBits();
		write((int)(h >> 32));
		// The two 16-bit fields are swapped so that the little-endian int write stores each one
		// little-endian in its own place.
		h = (h >> 16 & 0xffffL) | (h & 0xffffL) << 16;
		write((int)h);
		
		long l = uuid.getLeastSignificantBits();
		byte[] bytes = new byte[8];

		// The low 64 bits go out most significant byte first.
		for (int i = 7; i >= 0; i--)
		{
			bytes[i] = (byte)(l & 0xff);
			l = l >> 8;
		}

		stm.write(bytes);
	}
	
	/**
	 * Two bytes per code unit, which write(String) and readString rely on when converting between
	 * byte and unit counts.
	 */
	protected static Charset s_charset = Charset.forName("UTF-16LE");
	public void write(String str) throws IOException
	{
		byte[] bytes = str.getBytes(s_charset);
		write(bytes.length >> 1);
		stm.write(bytes);
	}
	/**
	 * Two zero bytes, the UTF-16 terminator that writeOld appends.
	 */
	private static final byte[] STRING_ENDING = new byte[2];
	/**
	 * Older layout: the prefix counts bytes including the two-byte terminator, and 0 stands for
	 * null; e.g. 'ab' writes 6, then four text bytes and two zeros.
	 */
	public void writeOld(String str) throws IOException
	{
		if( str == null )
		{
			write(0);
			return;
		}

		byte[] bytes = str.getBytes(s_charset);
		write(bytes.length + 2);
		if( bytes.length > 0 )
		{
			stm.write(bytes);
		}
		stm.write(STRING_ENDING, 0, 2 );
	}

	/**
	 * Mirrors writeOld: 0 gives null, a length of 2 (only the terminator) gives an empty string,
	 * otherwise length minus 2 bytes are decoded and the terminator is skipped.
	 */
	public String readOld() throws IOException
	{
		int length = readLong();
		if( length == 0 )
			return null;
		
		length -= 2;
		
		if( length <= 0 )
		{
			stm.read();
			stm.read();
			return "";
		}
		byte[] bytes = new byte[length];
	   	stm.read(bytes);
	   	stm.read();	//ending with a null char.
	   	stm.read();
	   	return new String( bytes, s_charset );
	}

	private static long	s_lStartTime = 0;
	protected static long getStartTime()
	{
		return s_lStartTime;
	}
	/**
	 * Zero point of stored dates, midnight of the day set below in the JVM's default time zone, so
	 * a stored value decodes to different instants under different zones.
	 */
	static
	{
        Calendar calendar = Calendar.getInstance();
        calendar.set( 1899, Calendar.DECEMBER, 30, 0, 0, 0 );
        calendar.set( Calendar.MILLISECOND, 0);
        s_lStartTime = calendar.getTimeInMillis();
	}
	
	/**
	 * Truncates to whole seconds, then stores a fractional day count for readDate; e.g. 36 hours
	 * after the zero point is stored as 1.5.
	 */
	public void write(Date d) throws IOException
	{
       	long l = d.getTime() - getStartTime();
       	l /= 1000; //round to second.
       	l *= 1000;
       	
       	double dbl = l;
       	dbl /= (double)(24*3600*1000);
       	l = Double.doubleToRawLongBits(dbl);
       	// Low 32 bits first, giving eight little-endian bytes.
       	write((int)l);
       	write((int)(l >> 32));
	}
	public void write(double d) throws IOException
	{
       	long l = Double.doubleToRawLongBits(d);
       	write((int)l);
       	write((int)(l >> 32));
	}
	
	public void write(byte[] o) throws IOException
	{
		write(o.length);
		stm.write(o);
	}
	
	/**
	 * Lists are written without a prefix because readArray reads them directly; any other object
	 * is preceded by its class id so that readObject can recreate it.
	 */
	public void write(PersistStream obj, boolean clearDirty) throws IOException
	{
		if( obj instanceof TypedList )
		{
			obj.save(stm, clearDirty);
		}
		else
		{
			write(obj.getClassID());
			obj.save(stm, clearDirty);
		}
	}
	
	@Override
	public String toString()
	{
		try {
			return "stream with length: " + stm.available() + ". Dirty: " + isDirty();
		} catch (IOException e) {
			return "stream with unknown length.";
		}
	}

	/**
	 * Copies everything from the start of the stream whatever the current position, taking
	 * available() after the seek as the full length. The position is restored even when reading
	 * fails, and the exception is rethrown after that.
	 */
	public byte[] getAllData() throws IOException 
	{
		StreamPosition sp = new StreamPosition(stm);
		
		byte[] bytes = null;
		IOException ex = null;
		try
		{
			stm.seek(0, 0);
			bytes = new byte[stm.available()];
			stm.read(bytes);
			
		}
		catch(IOException e)
		{
			ex = e; 
		}

		sp.comeBack();
		
		if( ex != null )
			throw ex;
		
		return bytes;
	}
	
	public static final UUID s_classid = UUID.fromString("07BAA165-2032-4D3E-B778-53B873E92ECD");
	
	@Override
	public UUID getClassID() 
	{
		return s_classid;
	}

	/**
	 * Writes four version bytes, then the length-prefixed content (deflated when compress is
	 * deflate and there is data), then the attributes; an encryption attribute of true throws
	 * before anything is written.
	 */
	@Override
	public void save(IStream sos, boolean clearDirty) throws IOException 
	{
		if( new Variant(true).equals( attributes.get("encryption") ) )
		{
			throw new IOException("Enryption not supported.");
		}		
		byte[] version = {1,0,0,0};
		sos.write(version);
		
		DataStream dos = new DataStream(sos);
		byte[] data = getAllData();
		if( data.length > 0 && new Variant("deflate").equals( attributes.get("compress") ) )
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream cmprs = new DeflaterOutputStream( baos );
			cmprs.write(data,0,data.length);
			cmprs.flush();
			// close finishes the deflate stream, so the compressed bytes are complete only after
			// it.
			cmprs.close();
			byte[] cpds = baos.toByteArray();
			dos.write(cpds);
		}
		else
		{
			dos.write(data);
		}
		attributes.save(sos, clearDirty);
		
		if( clearDirty )
			dirty = false;
	}

	@Override
	public void load(IStream sis) throws IOException 
	{
		byte[] version = {1,0,0,0};
		sis.read(version);
		if( version[0] != 1 )
			throw new IOException("Version not supported.");
        
		// readBytes reads from stm, so stm must point at the source before the content block is
		// read.
		stm = sis;

        byte[] payload = this.readBytes();
        
		attributes.load(sis);
		if( new Variant(true).equals( attributes.get("encryption") ) )
		{
			throw new IOException("Enryption not supported.");
		}
		
		// Inflating waits until the attributes are loaded, because the compress flag is stored
		// after the content.
		if( payload.length > 0 && new Variant("deflate").equals( attributes.get("compress") ) )
		{
			InflaterInputStream cmprs = new InflaterInputStream(
					new ByteArrayInputStream(payload)
					);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int buflen = 256;
			// Stops when read yields no bytes or available reports the end of the inflated data.
			for(int i = cmprs.read(buffer);i>0;i=cmprs.read(buffer))
			{
				baos.write(buffer,0,i);
				if( cmprs.available() == 0 )
					break;
			}
			cmprs.close();
			payload = baos.toByteArray();
		}
		
		stm = new ByteArrayStream( payload );
		
        dirty = false;
	}

	@Override
	public boolean isDirty() 
	{
		return dirty;
	}

	/**
	 * Discards the content by switching to a fresh in-memory stream; a stream given to the
	 * constructor is no longer used.
	 */
	public void empty() 
	{
		stm = new ByteArrayStream();
	}
	
	private IStream stm;
}
