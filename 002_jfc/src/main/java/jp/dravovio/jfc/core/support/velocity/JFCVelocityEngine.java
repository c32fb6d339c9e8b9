/*
 * A Velocity engine whose extended properties start from fixed defaults merged with an optional
 * properties resource loaded through PropertiesFactory from USER_PROPERTIES_FILE_PATH. The
 * defaults are commons-logging output, UTF-8 input and output, and the file and class resource
 * loaders. Every constructor applies this merge before any init. The init overloads fall back to
 * the parameterless init when given null or a blank file name. getTemplate calls init on each
 * lookup and collapses repeated slashes in the template name.
 */
package jp.dravovio.jfc.core.support.velocity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import jp.dravovio.jfc.core.charset.Charsets;
import jp.dravovio.jfc.core.resources.PropertiesFactory;
import jp.dravovio.jfc.core.resources.PropertyUtils;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class JFCVelocityEngine extends VelocityEngine {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(JFCVelocityEngine.class);

    public static final String USER_PROPERTIES_FILE_PATH =
        "/jp/dravovio/jfc/core/support/velocity/velocity.properties";

    /**
     * Static base layer, merged with the user properties by PropertyUtils.combine in
     * setJFCExtendedProperties.
     */
    private static final Properties SYSTEM_DEFAULT_PROPERTIES = new Properties();
    static {
        SYSTEM_DEFAULT_PROPERTIES.put("runtime.log.logsystem.class",
                "org.apache.velocity.runtime.log.CommonsLogLogChute");
        SYSTEM_DEFAULT_PROPERTIES.put("input.encoding", Charsets.UTF8.charset().name());
        SYSTEM_DEFAULT_PROPERTIES.put("output.encoding", Charsets.UTF8.charset().name());
        // Declares two loaders named file and class; only the class loader's implementation is set
        // here.
        SYSTEM_DEFAULT_PROPERTIES.put("resource.loader", "file, class");
        SYSTEM_DEFAULT_PROPERTIES.put("class.resource.loader.class",
                ClasspathResourceLoader.class.getName());
    }

    /**
     * default register JFC velocity.properties
     */
    public JFCVelocityEngine() {
        // must be called before 'init' is invoked.
        setJFCExtendedProperties();
    }

    /**
     * Initialises immediately; a blank file name reaches the parameterless init through the
     * override below.
     */
    public JFCVelocityEngine(String propsFilename) {
        // must be called before 'init' is invoked.
        setJFCExtendedProperties();
        init(propsFilename);
    }

    /**
     * Initialises immediately; a null Properties reaches the parameterless init through the
     * override below.
     */
    public JFCVelocityEngine(Properties p) {
        // must be called before 'init' is invoked.
        setJFCExtendedProperties();
        init(p);
    }

    protected void setJFCExtendedProperties() {
        // Converts the merged java.util.Properties to ExtendedProperties, the form
        // setExtendedProperties accepts.
        final Properties userProperties = getUserDefaultProperties();
        final Properties prop = PropertyUtils.combine(SYSTEM_DEFAULT_PROPERTIES, userProperties);
        setExtendedProperties(ExtendedProperties.convertProperties(prop));
    }

    protected Properties getUserDefaultProperties() {
        // Stays null when the user file is missing, because that case is only logged at debug
        // level. Any other I/O failure aborts construction as a VelocityException.
        Properties userProperties = null;
        try {
            userProperties = PropertiesFactory.getInstance().get(
                    USER_PROPERTIES_FILE_PATH);
        } catch (FileNotFoundException fnfe) {
            logger.debug(fnfe);  // no problem
        } catch (IOException e) {
            throw new VelocityException(e.toString(), e);
        }
        return userProperties;
    }

    @Override
    public void init(Properties p) {
        // A null Properties means no overrides, so the parameterless init is used instead.
        if (p == null) {
            super.init();
        } else {
            super.init(p);
        }
    }

    @Override
    public void init(String propsFilename) {
        if (StringUtils.isBlank(propsFilename)) {
            super.init();
        } else {
            super.init(propsFilename);
        }
    }

    // =========================================================================
    // override
    // =========================================================================

    @Override
    public Template getTemplate(String name) {
        // Runs init on every lookup, then normalises the name, so "a//b///c.vm" becomes
        // "a/b/c.vm"; a null name is passed on unchanged.
        init();
        if (name != null) {
            name = name.replaceAll("/+", "/");
        }
        return super.getTemplate(name);
    }

}
