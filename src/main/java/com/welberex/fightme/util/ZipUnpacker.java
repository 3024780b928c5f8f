/*
 * Checks a zip archive and then extracts it into a destination folder, reporting progress to an
 * observer and polling it for cancellation. The first pass reads every file entry and compares its
 * CRC32 with the stored value. If a read fails or a checksum differs, the archive is deleted and
 * the call fails. The second pass deletes whatever already sits at each entry's path and writes
 * the entry there. Progress counts bytes across both passes, so the reported total is twice the
 * sum of the entry sizes.
 */
package com.welberex.fightme.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipUnpacker {
    public static interface UnpackObserver {
        /** Called to indicate process of unpacking files 
         * @param unpacked unpacked already bytes of data.
         * @param totalSize total data size to unpack. */
        void unpackProgress(long unpacked, long totalSize);
        
        /** Called once if unpacking complete successfully. */
        void unpackComplete();
        
        /** Called often to check the unpacking cancellation. */
        boolean isCanceled();
    }
    
    public static void unpackFile(File zipFile, File zipDest, UnpackObserver observer) throws Exception {
        // get archive size
        ZipFile zip = new ZipFile(zipFile.toString());
        long totalSize = 0;
        
        for (ZipEntry ze : Collections.list(zip.entries()))
            totalSize += ze.getSize();
        zip.close();
        
        long unpacked = 0;
        // Each byte is read twice, once here for the CRC and once when unpacking. For 1000 bytes
        // of entries the total becomes 2000, and the first pass ends at 1000 (half way).
        totalSize *= 2; // to consider the check of CRC
        
        // Check the integrity of the archive
        CRC32 crc32 = new CRC32();
        ZipEntry zipEntry;
        byte[] buffer = new byte[4096];
        int len;

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
        try {
            zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    crc32.reset();
                    boolean damaged = false;
                    try {
                        // The read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((len = zipIn.read(buffer, 0, buffer.length)) > -1) {
                            // Cancellation is checked once per chunk and returns quietly, so
                            // unpackComplete is never called.
                            if (observer.isCanceled()) {
                                zipIn.closeEntry();
                                zip.close();
                                return;
                            }
                            unpacked += len;
                            crc32.update(buffer, 0, len);
                            observer.unpackProgress(unpacked, totalSize);
                        }
                    } catch (ZipException e) {
                        // A ZipException during the read marks the entry as damaged instead of
                        // ending the method, so the failure goes through the same clean-up as a
                        // CRC mismatch.
                        damaged = true;
                    }
                    if (damaged || crc32.getValue() != zipEntry.getCrc()) {
                        if (!damaged) // a damaged entry cannot be closed
                            zipIn.closeEntry();
                        zip.close();
                        // The archive file is removed before the failure is thrown.
                        zipFile.delete();
                        throw new RuntimeException("crc error while unpacking");
                    }
                }
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }

        // Unpack the archive
        zipIn = new ZipInputStream(new FileInputStream(zipFile));
        
        try {
            zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                // Перед разархивированием надо ЧИСТИТЬ ПАПКУ.
                String fileName = zipEntry.getName();
                File newFile = new File(zipDest, fileName);
                // The extra separator stops a sibling such as "dest2" from matching the prefix
                // "dest". An entry like "../x" resolves outside the folder and is rejected before
                // anything is deleted or written.
                if (!newFile.getCanonicalPath().startsWith(zipDest.getCanonicalPath() + File.separator))
                    throw new ZipException("entry outside of the destination: " + fileName);
                // Existing content at the entry's path is removed first, so old files never mix
                // with the extracted ones.
                if (newFile.isDirectory()) {
                    deleteDirectory(newFile);
                }
                else if (newFile.isFile()) {
                    newFile.delete();
                }
                //конец очистки
                
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                }
                else {
                    // File entries may arrive before any entry for their folder, so the parent
                    // folders are created here.
                    newFile.getParentFile().mkdirs();
                    unpacked = unpackFile(zipIn, newFile, unpacked, totalSize, observer);
                    // -1 means the helper saw a cancellation and has already deleted its partial
                    // file.
                    if (unpacked == -1) {
                        zipIn.closeEntry();
                        zip.close();
                        return;
                    }
                }
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }
        // Only reached when neither pass was cancelled.
        observer.unpackComplete();
    }
    
    //удаление директории перед распаковкой
    private static boolean deleteDirectory(File path) {
        if( path.exists() ) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++)
             if(files[i].isDirectory()) 
                deleteDirectory(files[i]);
             else
               files[i].delete();
         }
         // Gives false if the path was missing or could not be removed.
         return( path.delete() );
    }
    
    private static long unpackFile(InputStream src, File destFile, long unpacked, long totalSize, 
            UnpackObserver observer) throws IOException {
         
        // Passing false truncates the file, so each entry is written from the start.
        OutputStream dest = new FileOutputStream(destFile,false);
        byte[] buffer = new byte[8192];
        
        try {
            for (int len;(len = src.read(buffer))!= -1;) {
                // On cancellation the partly written file is closed and deleted, and -1 is
                // returned.
                if (observer.isCanceled()) {
                    dest.close();
                    destFile.delete();
                    return -1;
                }
                dest.write(buffer, 0, len);
                unpacked += len;
                observer.unpackProgress(unpacked, totalSize);
            }
            dest.close();
        }
        catch(IOException e) {
            // On a read or write error the partial file is also removed before the exception goes
            // on to the caller.
            dest.close();
            destFile.delete();
            throw e;
        }
        
        // Returns the running total so the next entry carries on counting from it.
        return unpacked;
    }
}
