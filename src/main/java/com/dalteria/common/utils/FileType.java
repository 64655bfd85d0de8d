package com.dalteria.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file's kind read from its first bytes, for names that carry no known extension.
 */
public class FileType {
    private static final String[][] MAGIC = {
            {"FFD8FF", "jpg"}, {"89504E47", "png"}, {"47494638", "gif"}, {"424D", "bmp"},
            {"504B0304", "zip"}, {"25504446", "pdf"}};

    /** "jpg", "png", ... or "" when the file is unreadable or of no known kind. */
    public static String getFileType(String path) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            int n = in.read(head);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < n; i++) hex.append(String.format("%02X", head[i]));
            for (String[] magic : MAGIC) {
                if (hex.toString().startsWith(magic[0])) return magic[1];
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
