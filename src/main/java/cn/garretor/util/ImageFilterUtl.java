/*
 * Checks images with GarretorBMPDetector and filters pixels by colour. CheckFormat and
 * detectImageSize turn the detector's results into booleans. colorFilter and RegFilter keep only
 * clearly red pixels and whiten the rest, each with its own threshold. Both pack every output
 * pixel as opaque through colorToRGB.
 */
package cn.garretor.util;

import cn.garretor.pojo.GarretorBMPDetector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageFilterUtl {

	
	/**
	 * Prints the detector result and returns true only for RESULT_SUCCESS.
	 */
	public static boolean CheckFormat(byte[] picBytes, String fileName){
		GarretorBMPDetector detector = GarretorBMPDetector.getInstance(fileName, picBytes);
		GarretorBMPDetector.DetectResult ret = detector.detect();
		System.out.println("----Check result:" + ret.toString() + "----");
		if (ret != GarretorBMPDetector.DetectResult.RESULT_SUCCESS) {
			return false;
		}
		return true;
	}
	
	
	public static boolean detectImageSize(GarretorBMPDetector detector, BufferedImage bImage ){
		boolean isOK = true;
		// Both converted dimensions must lie in the closed range 5 to 7, so a width of 7.5 or a
		// height of 4.9 gives false.
		float real_width = detector.getRealWidth(bImage.getWidth());
		if(real_width > 7 || real_width < 5){
			isOK = false;
		}
		
		float real_height = detector.getRealHeight(bImage.getHeight());
		if(real_height > 7 || real_height < 5){
			isOK = false;
		}
		return isOK;
	}
	
	
    public static BufferedImage colorFilter(BufferedImage image){
		int width = image.getWidth();
		int height = image.getHeight();
        BufferedImage toImage =new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int color,R,G,B;
	    int newcolor;
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				 color = image.getRGB(i, j);
				 // 取出R、G、B分量
	             R = color >> 16 & 0xFF;
	             G = color >> 8 & 0xFF;
	             B = color & 0xFF;
	             
	             // 不明显偏红的像素置为白色
	             if ((R - G) < 8 || (R - B) < 8){
					R = 255;
					G = 255;
					B = 255;
	             }
	             newcolor = colorToRGB(255, R,  G,  B);
	             toImage.setRGB(i, j, newcolor);
			  }
		}
		
		return toImage;
    }
    

    /**
     * Packs four 8-bit components as alpha<<24 | red<<16 | green<<8 | blue, e.g. (255,255,0,0)
     * gives 0xFFFF0000; values outside 0 to 255 spill into neighbouring bytes.
     */
    public static int colorToRGB(int alpha, int red, int green, int blue) {  
        
            int newPixel = 0;  
            newPixel += alpha;  
            newPixel = newPixel << 8;  
            newPixel += red; newPixel = newPixel << 8;  
            newPixel += green; newPixel = newPixel << 8;  
            newPixel += blue;   
            return newPixel;  
    
    }
	
	/**
	 * 保留偏红的像素，其余置为白色，结果以BMP格式写出
	 * @param srcImgPath
	 * @param dstImgPath
	 */
	public static void RegFilter(String srcImgPath,String dstImgPath){
		try {
		
			// ImageIO.read returns null for an unreadable file, which then fails at getWidth with
			// NullPointerException; only IOException is caught and printed.
			BufferedImage image = ImageIO.read(new File(srcImgPath));
			int width = image.getWidth();
			int height = image.getHeight();
		    
	        BufferedImage toImage =new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	        
	        int color,R,G,B;
		    int newcolor;
			for(int i=0;i<width;i++){
				for(int j=0;j<height;j++){
					 color = image.getRGB(i, j);
					 // 取出R、G、B分量
		             R = color >> 16 & 0xFF;
		             G = color >> 8 & 0xFF;
		             B = color & 0xFF;
		             
		             // 不明显偏红的像素置为白色
		             if ((R - G) < 30 || (R - B) < 30){
		            	 R = 255;
		            	 G = 255;
		            	 B = 255;
		             }
		             newcolor = colorToRGB(255, R, G, B);
		             toImage.setRGB(i, j, newcolor);
				  }
				 // 写入图片
				 ImageIO.write(toImage, "bmp", new File(dstImgPath));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	
}
