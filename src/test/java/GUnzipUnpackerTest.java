/*
 * Tests GUnzipUnpacker against real Pack200 data built in a temporary folder. The first test
 * writes a jar, packs and gzips it, runs main with an input path then an output path whose folders
 * do not yet exist, and compares the unpacked entries. The second test expects
 * IllegalArgumentException from the constructor for a missing input and for an existing file named
 * in.jar. It expects IOException from unpack for a file that is not gzip and for a pack with one
 * changed byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUnzipUnpackerTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainUnpacksPackGzIntoNewFolders() throws Exception {
        final byte[] text = "hello, pack200\n".getBytes(StandardCharsets.UTF_8);
        // Each byte comes from i * 31 + i / 7, cut to its low eight bits; for example i = 7 gives
        // 217 + 1 = 218, stored as -38. The result is not one repeated value.
        final byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 7);
        }
        final File jar = tmp.newFile("in.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                InputStream cls = Assert.class.getResourceAsStream("Assert.class")) {
            put(out, "a/hello.txt", text);
            put(out, "a/data.bin", data);
            // a class compiled for an old Java: this packer cannot read the nest attributes of newer ones
            put(out, "org/junit/Assert.class", cls.readAllBytes());
        }
        final File packGz = new File(tmp.getRoot(), "in.pack.gz");
        try (JarFile in = new JarFile(jar); OutputStream out = new GZIPOutputStream(new FileOutputStream(packGz))) {
            Pack200.newPacker().pack(in, out);
        }
        // Neither new nor new/dir exists yet, so the test passes only if main creates the parent
        // folders.
        final File result = new File(tmp.getRoot(), "new/dir/out.jar");

        GUnzipUnpacker.main(new String[] {packGz.getPath(), result.getPath()});

        try (JarFile unpacked = new JarFile(result)) {
            // If an entry is missing, getEntry returns null and the read fails with an exception,
            // so the test fails as well.
            assertArrayEquals(text, unpacked.getInputStream(unpacked.getEntry("a/hello.txt")).readAllBytes());
            assertArrayEquals(data, unpacked.getInputStream(unpacked.getEntry("a/data.bin")).readAllBytes());
            // the packer rewrites class files, so only the entry's presence is checked
            assertNotNull(unpacked.getEntry("org/junit/Assert.class"));
        }
    }

    @Test
    public void badInputsAreRejected() throws Exception {
        final File out = new File(tmp.getRoot(), "out.jar");
        assertThrows(IllegalArgumentException.class,
                () -> new GUnzipUnpacker(new File(tmp.getRoot(), "missing.pack.gz"), out));
        // This file exists and is empty.
        assertThrows(IllegalArgumentException.class, () -> new GUnzipUnpacker(tmp.newFile("in.jar"), out));
        final File notGzip = tmp.newFile("text.pack.gz");
        Files.write(notGzip.toPath(), "not gzip".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> new GUnzipUnpacker(notGzip, out).unpack());
        // a pack with one damaged byte, on which the unpacker throws an unchecked exception
        final File jar = tmp.newFile("small.jar");
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar))) {
            put(jarOut, "a/hello.txt", "hello, pack200\n".getBytes(StandardCharsets.UTF_8));
        }
        final ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (JarFile in = new JarFile(jar)) {
            Pack200.newPacker().pack(in, packed);
        }
        // the packer gzips its output by default
        final byte[] pack = new GZIPInputStream(new ByteArrayInputStream(packed.toByteArray())).readAllBytes();
        pack[38] = (byte) 0xff; // the size of hello.txt
        final File damaged = new File(tmp.getRoot(), "damaged.pack.gz");
        try (OutputStream gzOut = new GZIPOutputStream(new FileOutputStream(damaged))) {
            gzOut.write(pack);
        }
        // The test expects the unchecked failure to reach the caller as an IOException.
        assertThrows(IOException.class, () -> new GUnzipUnpacker(damaged, out).unpack());
    }

    /**
     * Adds one complete jar entry with the given name and bytes; callers close the jar stream.
     */
    private static void put(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }
}
