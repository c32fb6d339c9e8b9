/*
 * Decides whether a schema environment targets HSQLDB, treating a missing environment or a missing
 * dbtype as HSQLDB and comparing the name without regard to case.
 */
package jp.dravovio.jfc.gen;

import jp.dravovio.jfc.gen.appschema.Environment;

/**
 * データベースの種類です。
 */
public class DbTypeManager {

    protected DbTypeManager() {
    }

    /**
     * @return 環境が無いか、dbtype が未指定または HSQLDB であれば true
     */
    public static boolean isHSQLDB(final Environment environment) {
        return environment == null || environment.getDbtype() == null || "HSQLDB".equalsIgnoreCase(environment.getDbtype());
    }
}
