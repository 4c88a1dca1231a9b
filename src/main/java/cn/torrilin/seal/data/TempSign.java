/*
 * Holds a hand signature's certificate and picture and stores them as a length-prefixed block of
 * version, certificate and picture, the same framing StandardDataObject uses for its own body.
 */
package cn.torrilin.seal.data;

import cn.torrilin.bbf.datatype.DataStream;

import java.io.IOException;
import java.io.Serializable;

public class TempSign implements Serializable{
	
	private static final long serialVersionUID = -3733106071487903163L;
	private String certificate;
	private PictureObject pictureObject;
	
	public TempSign()
	{
		pictureObject=new PictureObject();
	}
	
	public String getCertificate() {		return certificate;	}
	public void setCertificate(String certificate) {		this.certificate = certificate;	}
	public PictureObject getPictureObject() {		return pictureObject;	}
	

	/**
	 * Written at the head of every block; read skips it without checking it.
	 */
	private static int s_version = 0x01000000;
	
	public void write(DataStream dst) throws IOException {
		DataStream os = new DataStream();
		os.write(s_version);
		os.writeOld(this.certificate);
		pictureObject.write(os);

		byte[] data = os.getAllData();
		dst.write(data.length + 4);
		dst.getStream().write(data);
	}
	
	public void read(DataStream dst) throws IOException {
		int pos = dst.getStream().seek(1, 0);
		int length = dst.readLong();
		dst.readLong();//this is version
		certificate=dst.readOld();
		pictureObject.read(dst);

		// The stream is moved to pos + length, the end of the block named by the prefix, so unread
		// trailing bytes are skipped; a 30-byte body carries 34, counted from before the prefix.
		int pos2 = dst.getStream().seek(1, 0);
		if (pos + length != pos2) {
			dst.getStream().seek(1, pos + length - pos2);
		} 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + ((pictureObject == null) ? 0 : pictureObject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TempSign other = (TempSign) obj;
		if (certificate == null) {
			if (other.certificate != null)
				return false;
		} else if (!certificate.equals(other.certificate))
			return false;
		if (pictureObject == null) {
			if (other.pictureObject != null)
				return false;
		} else if (!pictureObject.equals(other.pictureObject))
			return false;
		return true;
	}

	
}
