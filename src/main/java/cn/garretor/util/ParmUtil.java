/*
 * Parses JSON replies shaped as {result:{data:...}} into SealInfo objects, key data or PFX bytes,
 * and builds new handwritten-signature seals from an uploaded image. Seal lists arrive as base64
 * data50 strings. dealResSealList passes every entry through ImageUtil.dealSealPic to rebuild its
 * picture, while dealResSeal does so only for the entry it picks. makeSeal resizes the image,
 * fills a SealInfo with fixed values and random numeric ids, and attaches the PNG as its picture.
 * transferAlpha makes near-white pixels transparent.
 */
package cn.garretor.util;

import cn.garretor.pojo.UUIDGenerator;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ParmUtil {

	/**
	 * Expects result.data.data50s to be an array of base64 strings, and a missing object on that
	 * path gives NullPointerException. An empty array gives an empty list, and the list keeps the
	 * array's order.
	 */
	public static List<SealInfo> dealResSealList(String re) throws Exception{
	
		JsonParser parser = new JsonParser();  //创建JSON解析器
		JsonObject jsonObject = parser.parse(re).getAsJsonObject();  //创建JsonObject对象
		
		JsonObject jsonData=jsonObject.getAsJsonObject("result").getAsJsonObject("data");
		JsonArray sealArray = jsonData.getAsJsonArray("data50s");
		List<SealInfo> sealList = new ArrayList<SealInfo>();
		for(int i=0; i<sealArray.size(); i++){
			JsonElement sealObj = sealArray.get(i);
			String data50 = sealObj.getAsString();
			sealList.add(ImageUtil.dealSealPic(data50));
		}
		return sealList;
	}
	
	/**
	 * Returns result.data under key "data" and result.desc under "keyIndex"; both must be JSON
	 * primitives or getAsString throws.
	 */
	public static Map<String,String> dealGBSealList(String re) throws Exception{
		JsonParser parser = new JsonParser();  //创建JSON解析器
		JsonObject jsonObject = parser.parse(re).getAsJsonObject();  //创建JsonObject对象
		String data = jsonObject.get("result").getAsJsonObject().get("data").getAsString();
		String keyIndex = jsonObject.get("result").getAsJsonObject().get("desc").getAsString();
		HashMap<String,String> hashMap = new HashMap<>();
		hashMap.put("data",data);
		hashMap.put("keyIndex",keyIndex);
		return hashMap;
	}
	
	/**
	 * Picks one seal from result.data.data50s and reads isExpire at the same index, so isExpire
	 * must be at least as long as the part of the list scanned. With a null or empty title the
	 * first seal is chosen; otherwise the first whose title equals the trimmed sealTitle.
	 */
	public static SealInfo dealResSeal(String re, String sealTitle) throws Exception{
		SealInfo info = new SealInfo();
		
		JsonParser parser = new JsonParser();  //创建JSON解析器
		JsonObject jsonObject = parser.parse(re).getAsJsonObject();  //创建JsonObject对象
		
		JsonObject jsonData=jsonObject.getAsJsonObject("result").getAsJsonObject("data");
		JsonArray sealArray = jsonData.getAsJsonArray("data50s");
		JsonArray expire = jsonData.getAsJsonArray("isExpire");
		List<SealInfo> sealList = new ArrayList<SealInfo>();
		for(int i=0; i<sealArray.size(); i++){
			JsonElement sealObj = sealArray.get(i);
			JsonElement expireObj = expire.get(i);
			String Isexpire = expireObj.getAsString();
			String data50 = sealObj.getAsString();
			SealInfo seal = new SealInfo();
			// Each entry is decoded only so its title can be compared; only the chosen one is
			// rebuilt through dealSealPic.
			seal.setData50(Base64.decode(data50));
			sealList.add(seal);
			if(sealTitle == null || sealTitle.equals("")){
				info = ImageUtil.dealSealPic(data50);
				// An expiry text containing 到期 on the chosen seal rejects it at once instead of
				// trying later entries.
				if(Isexpire.contains("到期")){
					throw new Exception("this seal is over due!");
				}
				break;
			}else{
				if(seal.getTitle().equals(sealTitle.trim())){
					info = ImageUtil.dealSealPic(data50);
					if(Isexpire.contains("到期")){
						throw new Exception("this seal is over due!");
					}
					break;
				}else{
					continue;
				}
			}
		}
		// Also runs when no title matched, in which case info is still the SealInfo created at the
		// top.
		if(info.getStatus() != 1){
			throw new Exception("this user is overdue!");
		}
		return info;
	}

	
	public static byte[] dealResPfx(String re) throws IOException {
	
		JsonParser parser = new JsonParser();  //创建JSON解析器
		JsonObject jsonObject = parser.parse(re).getAsJsonObject();  //创建JsonObject对象
		
		JsonObject result=jsonObject.getAsJsonObject("result");
		JsonElement JSONdata = result.get("data");
		// toString gives JSON text, so a string value arrives wrapped in quotes; one pair is
		// stripped before base64 decoding.
		String text = JSONdata.toString();
		if (text.startsWith("\"") && text.endsWith("\"")) {
			text = text.substring(1, text.length() - 1);
		}
		return Base64.decode(text);
		
	}
	/*
	 *签章生成
	 */
	public static SealInfo makeSeal(byte[] img,int toWidth,int toHeight,String mobile,String username,String certificate) throws Exception {
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(img));
		BufferedImage image = resize(bi, toWidth, toHeight);
		int width = image.getWidth();
		int height = image.getHeight();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", byteArrayOutputStream);
        SealInfo info = new SealInfo();
        PictureObject picObj = new PictureObject();
        info.setCreateDocID(1);
        info.setCreateTime(new Date());
        info.setCreateUser(username);
        info.setCreateUserCert(certificate);
        info.setCertificate(certificate);
        info.setDepartment("1");
        info.setDescription("");
        // Holder and seal ids are separate six-digit random draws parsed to int, so leading zeros
        // drop: "004512" becomes 4512, and values range from 0 to 999999.
        info.setHolderId(Integer.parseInt(getRandomNum()));
        info.setSealId(Integer.parseInt(getRandomNum()));
        info.setSealSerialNumber(UUIDGenerator.getUUIDWithDesh());
        info.setSealVerifyMsg("1");
        info.setServerCertHash("JskNQt+4M47hLSIZAZcYWQ==");
        info.setServerIP("sealplat.torrilin.cn");
        info.setSignerId(username);
        // The title suffix is a third independent draw, tied to neither id.
        info.setTitle("手写签名_" + getRandomNum());
        info.setWatermarkID(-1);
        // Dimensions come from the resized image, so they equal toWidth and toHeight.
        picObj.setPixWidth(width);
        picObj.setPixHeight(height);
        // The stored picture holds PNG-encoded bytes, not raw pixels.
        picObj.setSealPicture(byteArrayOutputStream.toByteArray());
        picObj.setXDPI(96);
        picObj.setYDPI(96);
        info.setPictureObject(picObj);
        return info;
		
	}
	/**
	 * Builds six decimal digits from a new Random on each call, so results may start with zero.
	 */
	private static String getRandomNum(){
		StringBuffer sbf = new StringBuffer();
		Random ran = new Random();
		for(int i=0; i<6; i++){
			sbf.append(ran.nextInt(10));
		}
		return sbf.toString();
	}

    private static BufferedImage resize(BufferedImage bi, int toWidth, int toHeight) {
        Graphics2D g = null;
        try {
            // Scales to exactly toWidth by toHeight without keeping the aspect ratio, and the ARGB
            // target keeps any transparency. A zero size makes the scaling throw, which is
            // rethrown as RuntimeException.
            Image scaledImage = bi.getScaledInstance(toWidth, toHeight, Image.SCALE_SMOOTH);
            BufferedImage ret = new BufferedImage(toWidth, toHeight, BufferedImage.TYPE_INT_ARGB);
            g = ret.createGraphics();
            g.drawImage(scaledImage, 0, 0, null);
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (g != null) {
                g.dispose();
            }
        }
    }
 
   
    
    public static byte[] transferAlpha(Image image){
    	
    	ByteArrayOutputStream bs = new ByteArrayOutputStream(); 
    	
        try {
            ImageIcon imageIcon = new ImageIcon(image);
            BufferedImage buImage = new BufferedImage(
            		imageIcon.getIconWidth(),
            		imageIcon.getIconHeight(),
                    BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2D = (Graphics2D) buImage.getGraphics();
            g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
            
            
            int alpha = 0;
            for (int y = buImage.getMinY(); y < buImage.getHeight(); y++) {
                for (int x = buImage.getMinX(); x < buImage.getWidth(); x++) {
                    int rgb = buImage.getRGB(x, y);
                     
                    int R = (rgb & 0xff0000) >> 16;
                    int G = (rgb & 0xff00) >> 8;
                    int B = (rgb & 0xff);
                    
                    
                    
                    //对白色进行透明化处理
                    if(  ((255- R) < 30)  && ((255 - G) < 30) &&  ((255 - B) < 30) ){
                    	rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
                    }
                    
                    buImage.setRGB(x, y, rgb);
                }
            }
         
            g2D.drawImage(buImage, 0, 0, imageIcon.getImageObserver());
            ImageIO.write(buImage, "png", bs);
        } catch (Exception e) {
            // Errors are printed, and the possibly empty byte array is still returned.
            e.printStackTrace();
        }
        
        return bs.toByteArray(); 
    }
	
    
    /**
     * Resizes a local PNG to 200 by 100 and writes the result back out through FileUtil.byte2File.
     */
    public static void main(String[] args) throws Exception{
    
    	FileInputStream fileInputStream = new FileInputStream(new File("d://testyc.png"));
                
    	BufferedImage bi = ImageIO.read(fileInputStream);
    	fileInputStream.close();
        
        BufferedImage image = resize(bi, 200, 100);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", byteArrayOutputStream);
        FileUtil.byte2File(byteArrayOutputStream.toByteArray(), "d://", "testyc1.png");
    	
    }
    
}
