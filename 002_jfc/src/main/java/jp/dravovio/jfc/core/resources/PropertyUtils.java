/*
 * Loads and saves java.util.Properties through readers, streams, files, file paths and classpath
 * resources, defaulting to UTF-8 where no charset is given, unlike Properties.load(InputStream),
 * which reads ISO-8859-1. Overloads funnel down: paths become Files, Files become streams, and
 * streams are wrapped in a reader or writer of the given charset. Each layer closes what it opened
 * with IOUtils.closeQuietly. The Quietly variants turn a missing file or resource into a null
 * result, while other IOExceptions still propagate, and combine merges several sets into a new
 * one.
 */
package jp.dravovio.jfc.core.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;

import jp.dravovio.jfc.core.charset.Charsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyUtils {

    private static final Log logger = LogFactory.getLog(PropertyUtils.class);

    /**
     * Protected so the class is used through its static methods yet can still be subclassed.
     */
    protected PropertyUtils() {
    }

    /**
     * The reader is not closed here; the caller that opened it closes it.
     */
    public static Properties load(Reader reader) throws IOException {
        Properties properties = new Properties();
        properties.load(reader);
        return properties;
    }

    public static Properties load(InputStream inputstream) throws IOException {
        return load(inputstream, Charsets.UTF8.charset());
    }

    /**
     * Closing the InputStreamReader also closes the given stream, so a caller's stream cannot be
     * read again after this call.
     */
    public static Properties load(InputStream inputstream, Charset charset)
            throws IOException {
        InputStreamReader reader = null;
        Properties properties = null;
        try {
            reader = new InputStreamReader(inputstream, charset);
            properties = load(reader);
        } finally {
            // closeQuietly accepts the null reader left when the reader could not be created.
            IOUtils.closeQuietly(reader);
        }
        return properties;
    }

    public static Properties load(File file) throws IOException {
        return load(file, Charsets.UTF8.charset());
    }

    public static Properties load(File file, Charset charset)
            throws IOException {
        FileInputStream inputstream = null;
        Properties properties = null;
        try {
            // Any IOException from opening or reading reaches the caller; the finally block only
            // closes the stream.
            inputstream = new FileInputStream(file);
            properties = load(inputstream, charset);
        } finally {
            IOUtils.closeQuietly(inputstream);
        }
        return properties;
    }

    public static Properties loadQuietly(File file) throws IOException {
        return loadQuietly(file, Charsets.UTF8.charset());
    }

    public static Properties loadQuietly(File file, Charset charset)
            throws IOException {
        Properties properties = null;
        // Only FileNotFoundException is caught, logged at debug level and turned into a null
        // result; a malformed file or another read error is still thrown.
        try {
            properties = load(file, charset);
        } catch (FileNotFoundException fnfe) {
            logger.debug(fnfe.getMessage());
        }
        return properties;
    }

    public static Properties load(String filePath) throws IOException {
        return load(filePath, Charsets.UTF8.charset());
    }

    public static Properties load(String filePath, Charset charset)
            throws IOException {
        return load(new File(filePath), charset);
    }

    public static Properties loadQuietly(String filePath) throws IOException {
        return loadQuietly(filePath, Charsets.UTF8.charset());
    }

    public static Properties loadQuietly(String filePath, Charset charset)
            throws IOException {
        return loadQuietly(new File(filePath), charset);
    }

    public static Properties loadResource(String filePath) throws IOException {
        return loadResource(filePath, Charsets.UTF8.charset());
    }

    public static Properties loadResource(String filePath, Charset charset)
            throws IOException {
        InputStream inputstream = null;
        Properties properties = null;
        // A leading "/" makes Class.getResourceAsStream search from the classpath root instead of
        // this class's package, e.g. "conf/app.properties" becomes "/conf/app.properties".
        if (filePath != null && !filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }
        try {
            inputstream = PropertyUtils.class.getResourceAsStream(filePath);
            // A missing resource is reported as FileNotFoundException, the same type a missing
            // file produces, so loadResourceQuietly can catch it the same way.
            if (inputstream == null) {
                throw new FileNotFoundException(filePath);
            }
            properties = load(inputstream, charset);
        } finally {
            IOUtils.closeQuietly(inputstream);
        }
        return properties;
    }

    public static Properties loadResourceQuietly(String filePath) throws IOException {
        return loadResourceQuietly(filePath, Charsets.UTF8.charset());
    }

    public static Properties loadResourceQuietly(String filePath,
            Charset charset) throws IOException {
        Properties properties = null;
        try {
            properties = loadResource(filePath, charset);
        } catch (FileNotFoundException fnfe) {
            logger.debug(fnfe.getMessage());
        }
        return properties;
    }

    public static void store(Properties properties, String filePath)
            throws IOException {
        store(properties, new File(filePath), Charsets.UTF8.charset());
    }

    public static void store(Properties properties, String filePath,
            Charset charset) throws IOException {
        store(properties, new File(filePath), charset);
    }

    public static void store(Properties properties, File file)
            throws IOException {
        store(properties, file, Charsets.UTF8.charset());
    }

    public static void store(Properties properties, File file, Charset charset)
            throws IOException {
        FileOutputStream outputStream = null;
        try {
            // FileOutputStream creates the file or truncates an existing one before the properties
            // are written.
            outputStream = new FileOutputStream(file);
            store(properties, outputStream, charset);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static void store(Properties properties, OutputStream outputStream)
            throws IOException {
        store(properties, outputStream, Charsets.UTF8.charset());
    }

    public static void store(Properties properties,
            OutputStream outputStream, Charset charset) throws IOException {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(outputStream, charset);
            // With a null comment Properties.store still writes its timestamp comment line before
            // the entries.
            properties.store(writer, null);
        } finally {
            // Closing the writer flushes it and also closes the given output stream.
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Later sets override earlier ones on the same key, e.g. {a=1} then {a=2} gives a=2. Null
     * entries are skipped, the result is null when no argument or only nulls are given, and the
     * inputs are not changed. putAll copies only each set's own entries, not any defaults chained
     * to it.
     */
    public static Properties combine(final Properties... properties) {
        Properties base = null;
        for (Properties merge : properties) {
            if (merge != null) {
                if (base == null) {
                    base = new Properties();
                }
                base.putAll(merge);
            }
        }
        return base;
    }

}
