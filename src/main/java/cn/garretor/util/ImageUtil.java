/*
 * Rebuilds seal picture data from base64 seal records and makes near-white pixels of an image
 * transparent in PNG output.
 */
package cn.garretor.util;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.image.VirtualImage;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 图片处理类
 */
public class ImageUtil {

	/**
	 * Decodes data50 into a SealInfo and replaces its picture with raw pixel bytes. These are the
	 * width*height*3 bytes just before the last 4 bytes of the stored picture, with the first and
	 * third byte of each pixel swapped. Any failure, such as a picture shorter than that, falls
	 * back to the SealInfo with data50 set again.
	 */
	public static SealInfo dealSealPic(String data50) throws Exception{
		SealInfo info = new SealInfo();
		try{
			info.setData50(Base64.decode(data50));
			PictureObject sealPicObj = info.getPictureObject();  //获取签名图片对象
			byte[] sealImageData = sealPicObj.getSealPicture();
			
			
			byte[] newData = new byte[sealPicObj.getPixHeight() * sealPicObj.getPixWidth() * 3];
			int length = sealImageData.length - 4;
 
			// Copies backwards: for a 2x1 picture of 20 bytes, length starts at 16, so newData[5]
			// down to newData[0] take bytes 15 down to 10.
			for (int index = sealPicObj.getPixHeight() * sealPicObj.getPixWidth() * 3 - 1; index >= 0; index--) {
				
				newData[index] = sealImageData[length - 1];
				length--;
			}
			//交换每个像素的第一、第三字节（RGB与BGR互转）
			for(int i=0; i<  sealPicObj.getPixHeight() * sealPicObj.getPixWidth() * 3 ;i=i+3){
				byte tmp = newData[i];
				newData[i] = newData[i+2];
				newData[i+2] = tmp;
			}
			sealPicObj.setSealPicture(newData);  //设置签名图片
			ByteArrayOutputStream pngOs = new ByteArrayOutputStream();
			sealPicObj.getImage(true).write("png", pngOs);
			VirtualImage im = sealPicObj.getImage(true);
			sealPicObj.setSealPicture(im.getSealPicture());
		}catch(Exception e){
			info.setData50(Base64.decode(data50));
		}
		return info;
	}

	public static byte[] transferAlpha(Image image) {
	    ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    try {
	      ImageIcon imageIcon = new ImageIcon(image);
	      BufferedImage buImage = new BufferedImage(imageIcon.getIconWidth(),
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
	          // Near-white means every channel is above 225: (240,240,240) becomes transparent,
	          // while (220,240,240) keeps its alpha.
	          if (((255 - R) < 30) && ((255 - G) < 30) && ((255 - B) < 30)) {
	            // Alpha becomes 1 out of 255, which is nearly invisible, and the colour bytes are
	            // kept.
	            rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
	          }
	          buImage.setRGB(x, y, rgb);
	        }
	      }
	      g2D.drawImage(buImage, 0, 0, imageIcon.getImageObserver());
	      ImageIO.write(buImage, "png", bs);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return bs.toByteArray();
	  }

}
