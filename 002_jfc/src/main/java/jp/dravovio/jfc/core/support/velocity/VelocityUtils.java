/*
 * Renders Velocity output into a string in two ways. merge loads a named template through an
 * engine, and evaluate renders template text passed in directly. Each has three overloads that
 * narrow down to the engine form. A Properties argument, or null when none is given, selects the
 * engine from VelocityEngineFactory.
 */
package jp.dravovio.jfc.core.support.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class VelocityUtils {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(VelocityUtils.class);

    protected VelocityUtils() {}

    public static String merge(JFCVelocityEngine engine, String templatePath, Map<String, Object> context) {
        // Names go through JFCVelocityEngine.getTemplate, which runs init and collapses repeated
        // slashes before loading.
        final Template template = engine.getTemplate(templatePath);
        final VelocityContext vcontext = new VelocityContext(context);
        final StringWriter writer = new StringWriter();
        template.merge(vcontext, writer);
        return writer.toString();
    }

    public static String merge(Properties properties, String templatePath, Map<String, Object> context) {
        final JFCVelocityEngine engine = VelocityEngineFactory.getInstance().get(properties);
        return merge(engine, templatePath, context);
    }

    public static String merge(String templatePath, Map<String, Object> context) {
        // The cast picks the Properties overload, since a bare null would be ambiguous with the
        // engine overload.
        return merge((Properties) null, templatePath, context);
    }

    public static String evaluate(JFCVelocityEngine engine, String template, Map<String, Object> context) {
        final VelocityContext vcontext = new VelocityContext(context);
        final StringWriter writer = new StringWriter();
        // The log tag names this method in Velocity's messages about the evaluated string.
        final String logTag = VelocityUtils.class.getName() + "#evaluate()";
        engine.evaluate(vcontext, writer, logTag, template);
        return writer.toString();
    }

    public static String evaluate(Properties properties, String template, Map<String, Object> context) {
        final JFCVelocityEngine engine = VelocityEngineFactory.getInstance().get(properties);
        return evaluate(engine, template, context);
    }

    public static String evaluate(String template, Map<String, Object> context) {
        // The cast picks the Properties overload over the engine overload, so the factory supplies
        // the engine for a null key.
        return evaluate((Properties) null, template, context);
    }

}
