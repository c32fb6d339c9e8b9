/*
 * Hands out JFCVelocityEngine instances keyed by a Properties object, built on the project's
 * FlyweightFactory. VelocityUtils obtains its engines through getInstance().get(...).
 */
package jp.dravovio.jfc.core.support.velocity;

import java.util.Properties;

import jp.dravovio.jfc.core.pattern.FlyweightFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.exception.VelocityException;

public final class VelocityEngineFactory
        extends FlyweightFactory<Properties, JFCVelocityEngine, VelocityException> {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(VelocityEngineFactory.class);

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static VelocityEngineFactory instance = new VelocityEngineFactory();

    public static VelocityEngineFactory getInstance() {
        return instance;
    }

    // =========================================================================
    // override
    // =========================================================================

    @Override
    protected JFCVelocityEngine createValue(Properties prop) {
        // Each created engine is initialised with the key itself; a null key gives an engine set
        // up by the parameterless init.
        return new JFCVelocityEngine(prop);
    }

}
