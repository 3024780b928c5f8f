/*
 * Tests ZipUnpacker.unpackFile on an archive built fresh in a temporary folder holding big.bin, an
 * empty dir/ entry and dir/small.txt. The observer keeps the last progress pair and counts
 * completions, and its isCanceled flag lets a test ask the unpacker to stop. The tests expect
 * stale files under dest to be removed, a cancel to leave dest empty, a changed data byte to raise
 * a CRC error and delete the archive, and an entry naming a path above dest to be refused.
 */
package com.welberex.fightme.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUnpackerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] big = new byte[10000];
    private final byte[] small = "small file".getBytes();

    private static class Observer implements ZipUnpacker.UnpackObserver {
        boolean canceled;
        long unpacked, total;
        int completes;

        public void unpackProgress(long unpacked, long totalSize) {
            this.unpacked = unpacked;
            total = totalSize;
        }

        public void unpackComplete() {
            completes++;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /** An archive of big.bin, dir/ and dir/small.txt. */
    private File zip() throws Exception {
        // Seed 1 gives the same bytes each run; random data barely compresses, so big.bin's data
        // still spans archive byte 5000, where the damage test writes.
        new Random(1).nextBytes(big);
        File zip = tmp.newFile("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("big.bin"));
            out.write(big);
            // A name ending in "/" marks a directory entry, which carries no data.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/small.txt"));
            out.write(small);
        }
        return zip;
    }

    @Test
    public void unpacksReplacingWhatStandsThere() throws Exception {
        File dest = tmp.newFolder("dest");
        // stale.txt sits in a directory the archive also creates; the test expects it gone
        // afterwards, so unpacking replaces what stands in dest rather than merging with it.
        File stale = new File(dest, "dir/stale.txt");
        stale.getParentFile().mkdir();
        Files.write(stale.toPath(), small);
        Observer observer = new Observer();

        ZipUnpacker.unpackFile(zip(), dest, observer);

        assertFalse(stale.exists());
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(dest, "dir/small.txt").toPath()));
        // "small file" is 10 bytes, so total must be 2 * (10000 + 10) = 20020, and unpacked must
        // reach exactly that figure.
        assertEquals(2 * (big.length + small.length), observer.total);
        assertEquals(observer.total, observer.unpacked);
        assertEquals(1, observer.completes);
    }

    @Test
    public void canceledStopsWithoutUnpacking() throws Exception {
        File dest = tmp.newFolder("dest");
        Observer observer = new Observer();
        // Set before the call, so the test expects nothing written and unpackComplete never
        // called.
        observer.canceled = true;

        ZipUnpacker.unpackFile(zip(), dest, observer);

        assertEquals(0, dest.list().length);
        assertEquals(0, observer.completes);
    }

    @Test
    public void damagedArchiveIsDeleted() throws Exception {
        File zip = zip();
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.seek(5000); // inside the data of big.bin
            int b = file.read();
            file.seek(5000);
            // XOR with 0xff flips all eight bits of the byte read, so the data no longer matches
            // big.bin's stored CRC.
            file.write(b ^ 0xff);
        }
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ZipUnpacker.unpackFile(zip, tmp.newFolder("dest"), new Observer()));
        assertEquals("crc error while unpacking", e.getMessage());
        assertFalse(zip.exists());
    }

    @Test
    public void entryOutsideDestIsRefused() throws Exception {
        File zip = tmp.newFile("up.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../up.txt" resolves to the temporary root, one level above dest; the test expects a
            // ZipException and no file written there.
            out.putNextEntry(new ZipEntry("../up.txt"));
            out.write(small);
        }
        File dest = tmp.newFolder("dest");
        assertThrows(ZipException.class, () -> ZipUnpacker.unpackFile(zip, dest, new Observer()));
        assertFalse(new File(tmp.getRoot(), "up.txt").exists());
    }
}
