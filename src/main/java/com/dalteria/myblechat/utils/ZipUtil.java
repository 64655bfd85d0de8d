/*
 * Packs a file or directory tree into a zip archive and extracts one, using the Apache Ant zip
 * classes so that entry names use the encoding named by a system property. zip walks the source
 * recursively: compress sends directories to compressDirectory, which extends the path prefix with
 * the directory's name and "/", and sends files to compressFile, which copies the file's bytes
 * into a new entry. unZip writes each entry under the target directory and skips entries whose
 * canonical path lands outside it. zip reports failures as RuntimeException, while unZip returns
 * false.
 */
package com.dalteria.myblechat.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {

    public static String zip(String sourcePath, String targetZipFilePath) {
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetZipFilePath);
        if (!sourceFile.exists()) {
            throw new RuntimeException(sourcePath + "不存在！");
        }

        FileOutputStream fileOutputStream = null;
        CheckedOutputStream checkedOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        try {
            // Creates or truncates the target file before anything is written into it.
            fileOutputStream = new FileOutputStream(targetFile);
            checkedOutputStream = new CheckedOutputStream(fileOutputStream, new CRC32());
            zipOutputStream = new ZipOutputStream(checkedOutputStream);
            // The charset named by the sun.jnu.encoding property is used for entry names, and
            // unZip reads with the same property so that names round-trip.
            zipOutputStream.setEncoding(System.getProperty("sun.jnu.encoding"));
            // Level 0 passes data through deflate without shrinking it, so the archive is about
            // the size of the input plus headers.
            zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
            // An empty prefix makes the source itself the top level: zipping directory "docs" that
            // holds "a.txt" yields the entry "docs/a.txt", and zipping a single file yields just
            // its name.
            compress(sourceFile, zipOutputStream, "");
            // Closing writes the archive's central directory and closes the wrapped streams, so
            // the path is returned only after the archive is complete.
            zipOutputStream.close();
            return new File(targetZipFilePath).getCanonicalPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void compress(File sourceFile, ZipOutputStream zipOutputStream, String fatherDir) {
        if (sourceFile.isDirectory()) {
            compressDirectory(sourceFile, zipOutputStream, fatherDir);
        } else {
            compressFile(sourceFile, zipOutputStream, fatherDir);
        }
    }

    private static void compressDirectory(File sourceFile, ZipOutputStream zipOutputStream, String fatherDir) {
        if (!sourceFile.exists()) {
            return;
        }
        // Only files create entries, so empty directories are not stored, and entry order follows
        // whatever order listFiles returns.
        File[] files = sourceFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            compress(files[i], zipOutputStream, fatherDir + sourceFile.getName() + "/");
        }
    }

    private static void compressFile(File sourceFile, ZipOutputStream zipOutputStream, String fatherDir) {
        if (!sourceFile.exists()) {
            return;
        }
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            ZipEntry zipEntry = new ZipEntry(fatherDir + sourceFile.getName());

            // putNextEntry must come before the write calls, which then fill this entry.
            zipOutputStream.putNextEntry(zipEntry);

            byte[] buffer = new byte[BUFFER];
            int len = 0;
            while ((len = bufferedInputStream.read(buffer, 0, BUFFER)) != -1) {
                zipOutputStream.write(buffer, 0, len);
            }
            bufferedInputStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean unZip(String zipPath, String targetDirPath) {
        // The trailing separator lets plain concatenation with an entry name form a path inside
        // the target directory.
        if (!targetDirPath.endsWith(File.separator)) {
            targetDirPath = targetDirPath + File.separator;
        }
        byte[] buffer = new byte[4096];
        try {
            ZipFile zfile = new ZipFile(zipPath, System.getProperty("sun.jnu.encoding"));
            // The separator is appended to the canonical path so that a sibling such as "out2"
            // does not pass a prefix check meant for "out".
            String targetCanonicalPath = new File(targetDirPath).getCanonicalPath() + File.separator;
            Enumeration zList = zfile.getEntries();
            ZipEntry ze;
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                String unzipPath = targetDirPath + ze.getName();
                // 跳过解压到目标目录之外的条目
                if (!new File(unzipPath).getCanonicalPath().startsWith(targetCanonicalPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File file = new File(unzipPath);
                    file.mkdirs();
                } else {
                    // Parent directories are created here because a file entry can appear without
                    // an earlier directory entry for its folder.
                    new File(unzipPath).getParentFile().mkdirs();
                    File file = new File(unzipPath);
                    OutputStream out = new FileOutputStream(file);
                    InputStream inputStream = zfile.getInputStream(ze);
                    int readLenght;
                    while ((readLenght = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, readLenght);
                    }
                    out.close();
                    inputStream.close();
                }
            }
            zfile.close();
            return true;
        } catch (Exception e) {
            // Any failure returns false, and files already extracted before the failure stay on
            // disk.
            return false;
        }
    }

    /**
     * Chunk size used by compressFile, while unZip uses its own 4096-byte buffer.
     */
    final static int BUFFER = 8192;

    /**
     * Sample run: zips a directory and a single file from fixed local paths, then extracts the
     * first archive beside them.
     */
    public static void main(String[] args) {
        zip("D:\\用户\\user01\\Desktop\\示例机构电子签名", "样本机构电子签名.zip");
        zip("D:\\用户\\user01\\Desktop\\示例机构电子签名\\Readme.txt", "样本机构电子签名Readme.zip");
        unZip("样本机构电子签名.zip", "样本机构电子签名_unzip");
    }

}
