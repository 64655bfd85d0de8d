package com.dalteria.common.utils;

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

	private final static String ENCODING = "utf-8";
	/**
	 * 读取assets文件转成为String字符串
	 * @param context
	 * @param name
	 * @return String
	 */
	public static String loadText(Context context ,String name) {
	    // Returns null when the asset can't be opened or read; the error is only printed.
	    String result = null;
	    InputStream is = null; 
	    try {
			is = context.getResources().getAssets().open(name);
			result = convertStreamToString(is);
	    } catch (IOException e1) {
			e1.printStackTrace();
		}finally{
			IOUtils.closeQuietly(is);
		}
	    return result;
	}
	/**
	 * 将InputStream转为为转化为String
	 * @param is
	 * @return String
	 * @throws IOException 
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		/*
		 * To convert the InputStream to String we use the
		 * Reader.read(char[] buffer) method. We iterate until the
		 * Reader return -1 which means there's no more data to
		 * read. We use the StringWriter class to produce the string.
		 */
		final int BUFF_SIZE = 2048;
	    // Decodes the bytes as UTF-8. The stream is closed here even on failure, so callers must
	    // not reuse it.
	    Writer writer = new StringWriter();

	    char[] buffer = new char[BUFF_SIZE];
	    try {
		    Reader reader = new BufferedReader(
		            new InputStreamReader(is, ENCODING));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	    } finally {
	        is.close();
	    }
	    return writer.toString();
    }
	
	 /**
     * copy assest file to sdcard file
     * @param context
     * @param assetsPath
     * @param toFilePath
     */
	public static void copyAssetsToFile(Context context, String assetsPath,
			String toFilePath) {
		try {
			// list() returns the names inside a directory asset and an empty array for a plain
			// file; this is how files and directories are told apart. An empty directory is
			// therefore treated as a file.
			String[] fileNames = context.getAssets().list(assetsPath);
			if (fileNames.length > 0) {// directory
				File file = new File(toFilePath);
				file.mkdirs();
				for (String filename : fileNames) {
					copyAssetsToFile(context, assetsPath + "/" + filename,
							toFilePath + "/" + filename);
				}
			} else {// file
				InputStream in = context.getAssets().open(assetsPath);
				if(!new File(toFilePath).exists()){
					new File(toFilePath).createNewFile();	
				}
				// An existing target file is overwritten from the start.
				FileOutputStream out = new FileOutputStream(new File(toFilePath));
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = in.read(buffer)) != -1) {// 循环从输入流读取 buffer字节
					out.write(buffer, 0, byteCount);

				}
				out.flush();
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		} catch (Exception e) {
			// Any failure stops the copy at that point; files already copied stay in place.
			e.printStackTrace();
		}
	}
}
