/*
 * Helper object that exposes capitalize to its callers by delegating to the project's StringUtils.
 */
package jp.dravovio.jfc.core.support.velocity;

import jp.dravovio.jfc.core.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VelocityTemplateUtils {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(VelocityTemplateUtils.class);

    public String capitalize(String str) {
        return StringUtils.capitalize(str);
    }

}
