/*
 * Reads a gzip-compressed Pack200 archive and writes the restored JAR. One thread decompresses
 * while a second thread unpacks the same bytes as they arrive. main checks the arguments and times
 * the run. The constructor validates the input and prepares the output directory before unpack is
 * called. unpack gives each worker one end of a pipe and a shared two-slot error array, then
 * rethrows whatever a worker stored.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

// GUnzipUnpacker is a kind of "pipe builder" which builds pipe with PipedOutputStream and PipedInputStream,
//
//   +--------------+                  +-------------------+
//   |GZIPInputStream --> PipedOutputStream => PipedInputStream -->
//
//  then use Pack200 unpacker to unpack it to JarOutputStream
//   +--------------+                  +-------------------+      +--------------------+
//   |GZIPInputStream --> PipedOutputStream => PipedInputStream --> JarOutputStream   |
//   +--------------+                  +-------------------+      +--------------------+

public class GUnzipUnpacker {

    public static void main(String args[]) {
        final long t1 = System.currentTimeMillis();
        // printUsage exits the JVM, so args[0] and args[1] below are only read when exactly two
        // arguments exist.
        if (args.length != 2) {
            printUsage();
        }
        final String fromFile = args[0];
        final String toFile = args[1];
        try {
            // Paths are made absolute so init can rely on outFile having a parent directory; for
            // example, "app.jar" becomes a file under the working directory.
            new GUnzipUnpacker(new File(fromFile).getAbsoluteFile(), new File(toFile).getAbsoluteFile()).unpack();
        } catch (Exception e1) {
            System.err.println(e1.getLocalizedMessage());
            System.exit(1);
        }
        final long t2 = System.currentTimeMillis();
        System.out.println("GUnzipped and unpacked " + fromFile + " to " + toFile + " in " + (t2 - t1) + " millis.");
    }

    private static void printUsage() {
        System.err.println(GUnzipUnpacker.class.getSimpleName() + " Usage: <gzip file> <output file>");
        System.exit(1);
    }

    final File inFile;
    final File outFile;

    public GUnzipUnpacker(File in, File out) {
        this.inFile = in;
        this.outFile = out;
        init();
    }

    /**
     * Runs from the constructor, so a GUnzipUnpacker only exists for an existing .pack.gz input
     * whose output directory exists.
     */
    private void init() {
        if (!inFile.isFile()) {
            throw new IllegalArgumentException(inFile + " does not exists!");
        }
        if (!(inFile.getPath().endsWith(".pack.gz"))) {
            throw new IllegalArgumentException(inFile + " should be .pack.gz file!");
        }
        File p = outFile.getParentFile();
        // mkdirs returns false when the directory already exists, so success is judged by exists()
        // instead.
        p.mkdirs();
        if (!p.exists()) {
            throw new IllegalArgumentException("Failed to create " + p);
        }
    }

    public void unpack() throws IOException, InterruptedException {
        // Slot 0 holds the gunzip thread's failure and slot 1 the unpack thread's. Each thread
        // writes only its own slot, and join makes those writes visible here.
        final IOException[] errors = new IOException[2];
        final PipedInputStream in = new PipedInputStream();
        final PipedOutputStream out = new PipedOutputStream(in);
        Thread threadGunzip = new Thread(new Runnable() {
            public void run() {
                try {
                    gunzipToOutputStream(out);
                } catch (IOException e1) {
                    errors[0] = e1;
                }
            }
        });
        Thread threadUnpack = new Thread(new Runnable() {
            public void run() {
                try {
                    unpack200FromInputStream(in);
                } catch (IOException e1) {
                    errors[1] = e1;
                } catch (RuntimeException e1) {
                    // Unchecked failures from the unpacker are wrapped so the caller sees every
                    // unpack error as an IOException.
                    errors[1] = new IOException(e1);
                }
            }
        });
        threadUnpack.start();
        threadGunzip.start();
        // Both workers are waited for however long they take, so that their errors are seen.
        threadGunzip.join();
        threadUnpack.join();
        // When both workers fail, only the gunzip error is thrown and the unpack error is dropped.
        if (errors[0] != null) {
            throw errors[0];
        }
        if (errors[1] != null) {
            throw errors[1];
        }
    }

    private void gunzipToOutputStream(PipedOutputStream out) throws IOException {
        FileInputStream fin = null;
        GZIPInputStream gin = null;
        try {
            fin = new FileInputStream(inFile);
            gin = new GZIPInputStream(fin);
            final byte[] b = new byte[4 * 1024];
            int n;
            // read returns -1 at the end of the gzip data. Each chunk of up to 4096 bytes is
            // forwarded, and the write blocks while the pipe buffer is full.
            while ((n = gin.read(b)) > 0) {
                out.write(b, 0, n);
            }
        } finally {
            if (gin != null) {
                gin.close();
            }
            if (fin != null) {
                fin.close();
            }
            // Closing the write end in every case lets the reader see end of stream instead of
            // waiting for more data.
            out.close();
        }
    }

    private void unpack200FromInputStream(PipedInputStream in) throws IOException {
        JarOutputStream jarOut = null;
        try {
            jarOut = new JarOutputStream(new FileOutputStream(outFile));
            Pack200.newUnpacker().unpack(in, jarOut);
        } finally {
            if (jarOut != null) {
                jarOut.close();
            }
            // Closing the read end even after a failure releases the pipe, so a writer still
            // blocked on it gets an IOException rather than waiting.
            in.close();
        }
    }
}
