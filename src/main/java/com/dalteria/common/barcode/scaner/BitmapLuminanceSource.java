/*
 * Adapts an Android Bitmap for ZXing decoding: the constructor reads every pixel once into a
 * width-by-height byte array, and getMatrix and getRow serve that array or slices of it.
 */
package com.dalteria.common.barcode.scaner;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
	private byte bitmapPixels[];

	public BitmapLuminanceSource(Bitmap bitmap) {
		// 初始化图像宽度和高度
		super(bitmap.getWidth(), bitmap.getHeight());
		// 声明存储在每个色素的ARGB压缩为int类型的像素数组，每个颜色为8位一共32位二进制
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// 每个像素取0xAARRGGBB的低8位存入byte数组中
		this.bitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
		// 读取bitmap对象的像素
		bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		// 通过for循环得到每个像素的数据
		for (int i = 0; i < pixels.length; i++) {
			this.bitmapPixels[i] = (byte) pixels[i];
		}
	}

	// 重写getMatrix()方法
	@Override
	public byte[] getMatrix() {
		return bitmapPixels;
	}

	// 重写getRow()方法
	@Override
	public byte[] getRow(int y, byte[] row) {
		// Row y starts at offset y*width, so with width 640 and y 2 this copies bytes 1280 to
		// 1919; the caller's row array must hold at least width bytes.
		System.arraycopy(bitmapPixels, y * getWidth(), row, 0, getWidth());
		return row;
	}
}
