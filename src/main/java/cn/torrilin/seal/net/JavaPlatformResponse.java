/*
 * Holds a server reply made of a list of seal records and a description. Each nested Seal keeps
 * the record's flat fields plus a nested ServerInfo, and toSealInfo turns them into a SealInfo
 * with its picture filled in. The class has getters only; it has no setters or constructor code.
 */
package cn.torrilin.seal.net;

import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;
import cn.torrilin.util.DateUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class JavaPlatformResponse {
	
	public static class Seal
	{
		private String controlFile;
		private int createDocID;
		private String createTime;
		private String createUser;
		private String createUserCert;
		private String department;
		private String description;
		private int sealID;
		private String inFileName;
		private byte[] sealPicture;
		private int pixHeight;
		private int pixWidth;
		private String sealSerialNubmber;
		private String sealVerifyMsg;
		private int status;
		private String title;
		private String userCert;
		private int watermarkID;
		private ServerInfo serverInfo;
		public static class ServerInfo
		{
			private String holder;
			private int holderID;
			private String serverCertHash;
			private String serverIP;
		}
		/**
		 * Some values are not copied as given: available times is fixed at 1, the init date is the
		 * current time, and the status is shifted up by one (a record status of 0 becomes 1).
		 * serverInfo must be non-null or reading holderID throws a NullPointerException.
		 */
		public SealInfo toSealInfo() throws Exception
		{
			SealInfo seal = new SealInfo();
			seal.setAvailableTimes(1);
			seal.setCertificate(userCert);
			seal.setCreateDocID(createDocID);
			seal.setCreateTime(DateUtil.parse(createTime));
			seal.setCreateUser(createUser);
			seal.setCreateUserCert(createUserCert);
			seal.setDepartment(department);
			seal.setDescription(description);
			seal.setHolderId(serverInfo.holderID);
			seal.setInitDate(new Date());
			seal.setSealId(sealID);
			seal.setSealSerialNumber(sealSerialNubmber);
			seal.setSealVerifyMsg(sealVerifyMsg);
			seal.setServerCertHash(serverInfo.serverCertHash);
			seal.setServerIP(serverInfo.serverIP);
			seal.setSignerId(serverInfo.holder);
			seal.setStatus(status + 1);
			seal.setTitle(title);
			seal.setWatermarkID(watermarkID);
			
			PictureObject pict = seal.getPictureObject();
			pict.setPixHeight(pixHeight);
			pict.setPixWidth(pixWidth);
			
			byte[] data = sealPicture;
			// If decompression throws, data keeps the raw sealPicture bytes, so uncompressed
			// pictures still load.
			try {
				data = SealInfo.decompress(sealPicture);
			} catch (Exception ex) {
			}
			DataStream ds = new DataStream(new ByteArrayStream(data));
			// The first two values are read as a possible header: a pixel count, then a packed
			// size with height in the high 16 bits and width in the low 16 bits.
			int pixels = ds.readLong();
			int size = ds.readLong();
			
			// Only a consistent header is trusted. For example, size 0x00640032 gives height 100
			// and width 50, so pixels must be 5000; the dimensions then replace the record's
			// values and the first 8 bytes are dropped. Otherwise every byte, header included,
			// becomes pixel data, and pixHeight and pixWidth stay as set above.
			if(pixels == (size >> 16) * (size & 0xffff)) {
				pict.setPixHeight(size >> 16);
				pict.setPixWidth(size & 0xffff);
				data = Arrays.copyOfRange(data, 8, data.length);
			}
			
			pict.setPixelsRGB(data);
			
			return seal;
		}
	}
	
	/***************************** INSTANCE MEMBERS ******************************/
	private List<Seal> seals;
	private String description;
	
	public List<Seal> getSeals() {
		return seals;
	}

	public String getDescription() {
		return description;
	}
}
