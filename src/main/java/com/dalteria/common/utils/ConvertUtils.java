package com.dalteria.common.utils;

/**
 * 数据转换的一些工具  格式转换  
 */
public class ConvertUtils {

	/**
	 * 四个字节的数组转成一个int  object  
	 * @param b byte array
	 * @return integer index
	 */
	public static int toInt(byte[] b) {
        // Big-endian: b[0] is the most significant byte, so {0,0,1,2} gives 258. Arrays shorter
        // than 4 bytes print an error and return 0.
        int value = 0; 
        try{
	        //Make sure positive negative
	        int[] localBuf = new int[4];
	        for(int i = 0; i < 4; i++) {
	            if (b[i] < 0) {
	              // Maps a signed byte onto 0..255.
	              localBuf[i] = b[i] + 256;
	            } else {
	              localBuf[i] = b[i];
	            }
	        }
	        value = ((((((localBuf[0] * 256) + localBuf[1]) * 256) + localBuf[2]) * 256) + localBuf[3]);
        }catch(Exception e){
        	e.printStackTrace();
        }
        return value; 
    }
	
	/**
	 * int to byte array 
	 * @param data integer 
	 * @return byte array
	 */
	public static byte[] int2bytes(int data){
		byte[] bytes = new byte[4];
		 for(int i=0;i<4;i++){
		    // Big-endian, the inverse of toInt: 258 gives {0,0,1,2}.
		    bytes[i] =(byte)(data >>> (24-i*8));
		 }
		 return bytes;
	}
	
	/**
	 * 
	 * @param temp  any type of the object null or is not 
	 * @return string 
	 */
	public static String ObjectToString(Object temp){
		if (temp == null){
			return "";
		}
		
		return String.valueOf(temp);
	}
	
	/**
	 * 把int转成固定长度的字符串，长度不够时在前面补0
	 * @param temp source number
	 * @param split target number number 
	 * @return
	 */
	public static String getMsgLength(int temp,int split){
		// Left-pads with zeros to split characters, so (42, 5) gives "00042". Longer values are
		// returned unchanged, and a minus sign counts toward the length.
		String re = String.valueOf(temp);
		int i = re.length();
		int leng = split ; 
		if (i == leng)
		{
			return re ; 
		}
		
		if (i < leng){
			//需要增加应该增加的量
			String pre = "" ;
			while(i < leng){
				pre += "0";
				leng --; 
			}
			re = pre + re;
		}
		
		return re ;
	}
	
	/**
	 * 根据要求添加 对应的变量 
	 * @param temp 源字符串
	 * @param split 目标长度
	 * @param type 类型
	 * @return String
	 */
	public static String setValue(String temp , String split,String type){
		
		// A type of "int" pads with zeros on the left; any other type pads with spaces on the
		// right. For example, ("7","3","int") gives "007" and ("ab","4","x") gives "ab  ". Longer
		// strings are returned unchanged.
		int s = Integer.parseInt(split);
		int leng = s - temp.length();
		if (temp.length() < s){
			
			for (int j = 0; j < leng; j++) {
				if("int".equals(type)){
					temp = "0"+temp;
				}else{
					temp = temp+" ";
				}	
			}
		}
		
		return temp ; 
	}
}
