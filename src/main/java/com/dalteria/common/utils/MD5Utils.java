/*
 * Hashes text and files with MD5 and writes the 16-byte digest as 32 lowercase hex characters.
 * encryptFileFast trades full coverage for speed, so two files of the same path and length that
 * differ only in the middle get the same key.
 */
package com.dalteria.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in lower-case hex. encryptFileFast reads at most the first and last 1 MiB of a file with its
 * length and path, so a large file gets a key quickly; a folder gets the MD5 of its path.
 */
public class MD5Utils {
    private static final int FAST_BLOCK = 1024 * 1024;

    public static String encrypt(String text) {
        MessageDigest md = md5();
        // Uses UTF-8 bytes, so the digest does not depend on the platform charset.
        return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encryptFile(File file) throws IOException {
        MessageDigest md = md5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) md.update(buffer, 0, n);
        }
        return hex(md.digest());
    }

    public static String encryptFileFast(File file) {
        MessageDigest md = md5();
        // The path goes in first, so identical content at two paths hashes differently.
        md.update(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        if (file.isFile()) {
            md.update(String.valueOf(file.length()).getBytes(StandardCharsets.UTF_8));
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // A 300 KiB file is read once; a 5 MiB file adds bytes 0 to 1 MiB and then 4 to 5
                // MiB. Between 1 and 2 MiB the two blocks overlap.
                byte[] buffer = new byte[(int) Math.min(FAST_BLOCK, raf.length())];
                raf.readFully(buffer);
                md.update(buffer);
                if (raf.length() > FAST_BLOCK) {
                    raf.seek(raf.length() - buffer.length);
                    raf.readFully(buffer);
                    md.update(buffer);
                }
            } catch (IOException e) {
                // Unlike encryptFile, an unreadable file gives null rather than an exception.
                return null;
            }
        }
        return hex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x formats a negative byte as unsigned: -1 becomes "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
