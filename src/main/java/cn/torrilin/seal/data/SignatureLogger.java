/*
 * Writes the inputs of a failed verification to numbered .dat files in the working directory
 * through the static s_publicLogger, which callers test for null. The empty path makes every file
 * name relative to that directory.
 */
package cn.torrilin.seal.data;

import java.io.FileOutputStream;

class SignatureLogger {
	private static Integer s_logIndex = 1000000; 
	
	/**
	 * Indices start at 1000000 and are taken under the class lock. Concurrent failures in either
	 * overload therefore get distinct numbers and never overwrite each other's sig files.
	 */
	private int nextIndex(){
		int ret = 0;
		synchronized( SignatureLogger.class )
		{
			ret = s_logIndex;
			s_logIndex++;
		}
		return ret;
	}
	
	public static SignatureLogger s_publicLogger;
	
	void logFailedInformation(	byte[] content,
								byte[] sig,
								byte[] key )
	throws Exception
	{
		String path = "";
		int index = nextIndex();
		FileOutputStream fos = new FileOutputStream( path+"toverify" + index + ".dat"  ); 
		fos.write( content );
		fos.close();

		fos = new FileOutputStream( path+"sig" + index + ".dat"  ); 
		fos.write( sig );
		fos.close();

		fos = new FileOutputStream( path+"key" + index + ".dat"  ); 
		fos.write( key );
		fos.close();				
	}

	void logFailedInformation(	String title,
								String content,
								String signature )
	throws Exception
	{
		String path = "";
		int index = nextIndex();
		FileOutputStream fos = new FileOutputStream( path+"content" + index + ".dat"  ); 
		fos.write( content.getBytes() );
		fos.close();

		fos = new FileOutputStream( path+"sig" + index + ".dat"  ); 
		fos.write( signature.getBytes() );
		fos.close();						
	}	
}
