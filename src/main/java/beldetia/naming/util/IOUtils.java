package beldetia.naming.util;

import beldetia.marvin.io.formats.MoleculeImporterIface;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.tukaani.xz.XZInputStream;

/**
 * Stream and file helpers with transparent GZIP and XZ decompression chosen by name suffix.
 */
public class IOUtils {

    /**
     * Streams from a file.
     *
     * @param file A file.
     * @return A stream to the file. If the file is compressed with GZIP or XZ, it is automatically decompressed.
     */
    public static InputStream fileInputStream(File file)
            throws IOException {
        InputStream in = new FileInputStream(file);
        return decompress(in, file.getName());
    }

    /**
     * Streams from an URL.
     *
     * @param url An URL.
     * @return A stream to the contents of the URL. If the URL ends in .gz or .xz, it is automatically decompressed.
     */
    public static InputStream urlInputStream(URL url)
            throws IOException {
        InputStream in = new BufferedInputStream(url.openStream());
        return decompress(in, url.toString());
    }

    /**
     * Streams from a source. The source can be a filename, an HTTP/S URL or a file: URL.
     *
     * @param source A filename, an HTTP/S URL or a file: URL.
     * @return A stream to the source. If the source ends in .gz or .xz, it is automatically decompressed.
     */
    public static InputStream inputStream(String source)
            throws IOException {
        // Anything not starting with http:, https: or file: is treated as a local path.
        if (!(source.startsWith("http:") || source.startsWith("https:") || source.startsWith("file:"))) {
            return fileInputStream(new File(source));
        } else {
            return urlInputStream(new URL(source));
        }
    }

    /**
     * Used when a <code>Consumer</code> might throw exceptions, too.
     */
    @FunctionalInterface
    public interface ConsumerWithException<T, E extends Throwable> {
        void accept(T t) throws E;
    }

    private static InputStream decompress(InputStream in, String filename) throws IOException {
        // Suffix matching ignores case, so ".GZ" also decompresses.
        filename = filename.toLowerCase();
        if (filename.endsWith(".gz")) {
            return new GZIPInputStream(in);
        } else if (filename.endsWith(".xz")) {
            return DelayClassloadingForXZ.newXZInputStream(in);
        } else {
            return in;
        }
    }

    /**
     * Encapsulates classloading for <code>XZInputStream</code>, so that it is only loaded when an XZ stream is
     * actually opened.
     */
    private static class DelayClassloadingForXZ {
        private static InputStream newXZInputStream(InputStream in) throws IOException {
            return new XZInputStream(in);
        }
    }


    /**
     * Streams from a text file, automatically decompressing it.
     *
     * @param file     A file.
     * @param charset The encoding of the text file.
     * @return A reader.
     */
    public static BufferedReader bufferedFileReader(File file, Charset charset) throws IOException {
        return new BufferedReader(new InputStreamReader(fileInputStream(file), charset));
    }

    /**
     * Streams to a file.
     *
     * @param file    A file.
     * @param charset The encoding of the text file.
     * @return A writer. Has an internal <code>BufferedWriter</code>, so your code does not need to buffer the output again.
     */
    public static BufferedWriter bufferedFileWriter(File file, Charset charset) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
    }

    public static byte[] readAllBytes(File file) throws IOException {
        try (InputStream in = fileInputStream(file)) {
            return IOUtils.readAllBytes(in);
        }
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        return ByteStreams.toByteArray(in);
    }

    public static void writeBytes(byte[] data, File dest) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(data);
        }
    }

    public static void writeString(String data, File dest, Charset encoding) throws IOException {
        try (BufferedWriter out = bufferedFileWriter(dest, encoding)) {
            out.write(data);
        }
    }

    /**
     * Reads the entire contents of a Reader into a String.
     */
    public static String readString(Reader data) throws IOException {
        return CharStreams.toString(data);
    }


    /**
     * Returns an infinite InputStream, suitable for binding <code>System.in</code>.
     */
    public static InputStream infiniteStream(String text) {
        return infiniteStream(text, StandardCharsets.US_ASCII);
    }

    /**
     * Returns an infinite InputStream, suitable for binding <code>System.in</code>.
     */
    public static InputStream infiniteStream(String text, Charset charset) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes(charset));
        // Endless enumeration of the same byte stream, rewound each time, so reads never reach end
        // of stream.
        Enumeration<InputStream> e = new Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {
                return true;
            }

            @Override
            public InputStream nextElement() {
                bytes.reset();
                return bytes;
            }
        };

        // close is a no-op, so closing a reader bound to System.in does not end the stream.
        return new SequenceInputStream(e) {
            @Override
            public void close() {
            }
        };
    }

    /**
     * Executes the lines of text from a file with a consumer. The encoding is UTF-8.
     */
    public static <E extends Throwable> void forEachLine(File file, ConsumerWithException<String, E> lineConsumer)
            throws IOException, E {
        forEachLine(file, StandardCharsets.UTF_8, lineConsumer);
    }

    /**
     * Executes the lines of text from a file with a consumer.
     */
    public static <E extends Throwable> void forEachLine(File file, Charset charset, ConsumerWithException<String, E> lineConsumer)
            throws IOException, E {
        forEachLine(new InputStreamReader(IOUtils.fileInputStream(file), charset), lineConsumer);
    }

    private static <E extends Throwable> void forEachLine(Reader reader, ConsumerWithException<String, E> lineConsumer)
            throws IOException, E {
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lineConsumer.accept(line);
            }
        }
    }

    /**
     * Executes the lines of text read from <code>System.in</code> with a consumer.
     */
    public static <E extends Throwable> void forEachLineOfSystemIn(ConsumerWithException<String, E> lineConsumer)
            throws IOException, E {
        forEachLine(new InputStreamReader(System.in), lineConsumer);
    }


    /**
     * Returns a Reader which detects the Unicode byte order marks (BOM) at the beginning of a stream.
     * If a BOM is detected at the beginning of the stream, the reader uses the corresponding charset, otherwise
     * it's just the system default charset.
     */
    public static Reader readerDetectingBOM(InputStream in) throws IOException {
        in = ensureMarkable(in);
        // The mark limit of 3 covers the longest BOM checked, which is the 3-byte UTF-8 mark.
        in.mark(3);
        int byte0 = in.read();
        int byte1 = in.read();
        // UTF-16 BOMs are two bytes and are consumed; the reader starts after them.
        if (byte0 == 0xFE && byte1 == 0xFF) {
            return new InputStreamReader(in, StandardCharsets.UTF_16BE);
        } else if (byte0 == 0xFF && byte1 == 0xFE) {
            return new InputStreamReader(in, StandardCharsets.UTF_16LE);
        } else {
            int byte2 = in.read();
            if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF) {
                return new InputStreamReader(in, StandardCharsets.UTF_8);
            } else {
                // With no BOM, all bytes read are pushed back and the platform default charset is
                // used.
                in.reset();
                return new InputStreamReader(in);
            }
        }
    }

    public static InputStream ensureMarkable(InputStream stream) {
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        assert (stream.markSupported());
        return stream;
    }

    /**
     * Loads a resource with a given path relative to the package of the class <code>IOUtils</code>.
     * <p>
     * If you want to use a different root class, use {@link Class#getResourceAsStream(String)} in the same way
     * <code>IOUtils#loadResource()</code> does.
     *
     * @param resourceName The name of the resource to be loaded.
     * @return The loaded resource as a <code>BufferedReader</code>.
     * @throws RuntimeException if the resource could not be found.
     */
    public static BufferedReader loadResource(String resourceName) {
        InputStream resource = IOUtils.class.getResourceAsStream(resourceName);
        if (resource == null) {
            String classpathLocation = getClasspathLocation(IOUtils.class);
            throw new RuntimeException("Failed to load " + resourceName + " from " + classpathLocation);
        }
        return new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));
    }

    private static String getClasspathLocation(Class<?> c) {
        // Strips one path segment per package level plus one for the class file, leaving the
        // classpath root; for a.b.C that is three segments.
        String location = c.getResource(c.getSimpleName() + ".class").toString();
        int packageDepth = c.getName().replaceAll("[^.]", "").length();
        while (packageDepth-- >= 0) {
            location = location.substring(0, location.lastIndexOf('/'));
        }
        return location;
    }


    /**
     * Returns a <code>Closeable</code> that will close the importer.
     * <p>
     * This is needed because interface <code>MoleculeImporterIface</code> does not extend <code>Closeable</code>.
     */
    public static Closeable asCloseable(MoleculeImporterIface importer) {
        if (importer instanceof Closeable) {
            return (Closeable) importer;
        }
        // A null importer yields null, which closeAll skips.
        return importer != null ? importer::close : null;
    }


    /**
     * Closes all resources.
     * Every <code>close()</code> call is guaranteed to be executed, no matter if an exception was thrown within
     * any of the calls.
     * If anything was thrown, the first exception is rethrown, and the rest are added to the suppressed exceptions.
     */
    public static void closeAll(Closeable... closeables) throws IOException {
        // Every non-null resource is closed even if an earlier close fails; the failures are
        // collected in order.
        List<IOException> exceptions = Stream.of(closeables)
                .filter(Objects::nonNull)
                .map(IOUtils::tryToClose)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));

        if (!exceptions.isEmpty()) {
            // The first failure is thrown and later ones are attached to it as suppressed
            // exceptions.
            IOException e = exceptions.remove(0);
            exceptions.forEach(e::addSuppressed);
            throw e;
        }
    }

    private static IOException tryToClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            return e;
        }
        return null;
    }
}
