/*
 * Reads text from the app's assets and copies asset files or whole asset directories to the file
 * system. loadText opens an asset and passes the stream to convertStreamToString, which decodes it
 * as UTF-8 in 2048-char chunks. copyAssetsToFile recurses over asset directory listings.
 */
package com.dalteria.myreader.utils;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class AssetsUtils {

	private static final String ENCODING = "utf-8";

	public static String loadText(Context context, String assetsTxt) {
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open(assetsTxt);
			return convertStreamToString(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
		// Reached only after an IOException, so callers get null rather than an exception.
		return null;
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[2048];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			// The caller's stream is closed here even on success; closing it again in loadText has
			// no further effect.
			is.close();
		}

		return writer.toString();
	}

	/**
	 * 把assets目录下的文件拷贝到指定路径，目标路径目录不存在则创建
	 */
	public static void copyAssetsToFile(Context context, String sourcePath, String destPath) {

		try {
			String[] fileNames = context.getAssets().list(sourcePath);
			// list returns an empty array for a plain file, so that path is opened and copied byte
			// for byte.
			if (fileNames.length <= 0) {
				InputStream is = context.getAssets().open(sourcePath);
				if (!new File(destPath).exists()) {
					new File(destPath).createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(new File(destPath));
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != (-1)) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(fos);
			} else { // 如果是目录
				// The directory is created before the loop so each child file has a parent, e.g.
				// "fonts/a.ttf" copies to destPath + "/a.ttf".
				new File(destPath).mkdirs();
				for (String fileName : fileNames) {
					copyAssetsToFile(context, sourcePath + "/" + fileName, destPath + "/" + fileName);
				}
			}

		} catch (Exception e) {
			// A failure in any nested call is printed and swallowed here, so a copy can stop
			// partway with earlier files left in place.
			e.printStackTrace();
		}
	}

}
