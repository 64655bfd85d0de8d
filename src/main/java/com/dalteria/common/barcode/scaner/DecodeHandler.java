/*
 * Runs ZXing decoding on camera preview frames that arrive as messages on the looper this handler
 * is bound to. A decode message carries the frame bytes with the width and height. The handler
 * rotates the frame, crops it through CameraManager, binarizes it and passes it to one shared
 * MultiFormatReader. A success goes back to the activity's handler as decode_succeeded, carrying
 * the result and a greyscale bitmap, and a miss goes back as decode_failed. A quit message stops
 * the looper.
 */
package com.dalteria.common.barcode.scaner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.myblechat.R;

import java.util.Hashtable;
import java.util.Vector;

final class DecodeHandler extends Handler {

	ScanerCodeActivity activity = null;
	/**
	 * Built once with format hints and reused for every frame, so its state has to be reset after
	 * each attempt.
	 */
	private final MultiFormatReader multiFormatReader;

	DecodeHandler(ScanerCodeActivity activity) {
		this.multiFormatReader = new MultiFormatReader();
		Hashtable hints = new Hashtable(2);
		Vector decodeFormats = new Vector();
		// The vector was created one line earlier, so this branch always runs. The hint lists the
		// UPC/EAN product codes, Code 39, 93 and 128, ITF, QR Code and Data Matrix.
		if (decodeFormats.isEmpty()) {
			decodeFormats = new Vector();

			Vector PRODUCT_FORMATS = new Vector(5);
			PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
			PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
			PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
			PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
			Vector ONE_D_FORMATS = new Vector(PRODUCT_FORMATS.size() + 4);
			ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
			ONE_D_FORMATS.add(BarcodeFormat.CODE_39);
			ONE_D_FORMATS.add(BarcodeFormat.CODE_93);
			ONE_D_FORMATS.add(BarcodeFormat.CODE_128);
			ONE_D_FORMATS.add(BarcodeFormat.ITF);
			Vector QR_CODE_FORMATS = new Vector(1);
			QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
			Vector DATA_MATRIX_FORMATS = new Vector(1);
			DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);
			decodeFormats.addAll(ONE_D_FORMATS);
			decodeFormats.addAll(QR_CODE_FORMATS);
			decodeFormats.addAll(DATA_MATRIX_FORMATS);

		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			byte[] data = (byte[]) message.obj;
			int width = message.arg1;
			int height = message.arg2;
			decode(data, width, height);
		} else if (message.what == R.id.quit) {
			// myLooper returns the looper of the calling thread, so this stops the thread that is
			// handling the message.
			Looper.myLooper().quit();
		}
	}

	/**
	 * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency, reuse the same reader
	 * objects from one decode to the next.
	 * 
	 * @param data
	 *            The YUV preview frame.
	 * @param width
	 *            The width of the preview frame.
	 * @param height
	 *            The height of the preview frame.
	 */
	private void decode(byte[] data, int width, int height) {

		long start = System.currentTimeMillis();
		Result rawResult = null;

		// 将预览帧数据旋转90度，宽高随之互换
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Rotates the luminance plane 90 degrees clockwise: source pixel (x, y) lands at
				// row x, column height-1-y. With width 4 and height 2, pixel (0,0) goes to index 1
				// and pixel (3,1) goes to index 6. Only the first width*height bytes are moved, so
				// any bytes after them stay zero.
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}
		// After rotation the image is height wide and width tall, so the two values swap before
		// the luminance source is built.
		int tmp = width;
		width = height;
		height = tmp;

		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// 解码扫描的数据
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (IllegalArgumentException | ReaderException re) {
			// continue
		} finally {
			// Runs after every attempt, whether it succeeds or throws, so each frame starts with a
			// fresh reader state.
			multiFormatReader.reset();
		}

		Handler handler = null;
		if (rawResult != null) {
			long end = System.currentTimeMillis();
			Log.d("ContentValues", "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
			handler = activity.getHandler();

			// 解码成功，带上裁剪后的灰度图
			Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			try {
				handler = activity.getHandler();
				Message message = Message.obtain(handler, R.id.decode_failed);
				if (message != null) {
					message.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
