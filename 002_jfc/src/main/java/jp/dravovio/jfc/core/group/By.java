/*
 * Selects users of the Juser model for a query. Each subclass adds one equality criterion to a
 * DetachedCriteria, on user id, group id or principal id, and the static factories at the end are
 * the short way to build them. The three meta accessors read private fields of the Juser meta
 * object by reflection. ByPrincipal also takes principal names rather than ids and converts them
 * through ElementUtils when the criterion is added.
 */
package jp.dravovio.jfc.core.group;

import jp.dravovio.jfc.core.util.ReflectionUtils;
import jp.dravovio.jfc.core.util.StoreModelUtils;
import jp.dravovio.jfc.hibernate.DetachedCriteria;
import jp.dravovio.jfc.meta.MultiPropertyMeta;
import jp.dravovio.jfc.meta.PropertyMeta;
import jp.dravovio.jfc.model.juser.Juser;

public abstract class By {
    /**
     * Implementations add their own condition to the given criteria.
     */
    public abstract void addCriterion(DetachedCriteria criteria);

    public PropertyMeta<String> useridMeta() {
        // The field name must match a private field of the Juser meta object; a renamed field
        // fails only at run time, not at compile time.
        return ReflectionUtils.getPrivateField(StoreModelUtils.meta(Juser.class), "userid");
    }

    public MultiPropertyMeta<Integer> jgroupidMeta() {
        return ReflectionUtils.getPrivateField(StoreModelUtils.meta(Juser.class), "jgroupid");
    }

    public MultiPropertyMeta<Integer> jprincipalIdMeta() {
        return ReflectionUtils.getPrivateField(StoreModelUtils.meta(Juser.class), "jprincipalId");
    }

    public static class ByJgroupId extends By {
        /**
         * The varargs array is kept as given, so changing a passed array later changes the
         * criterion too.
         */
        protected Integer[] jgroupIds;

        public ByJgroupId(Integer... jgroupIds) {
            this.jgroupIds = jgroupIds;
        }

        @Override
        public void addCriterion(DetachedCriteria criteria) {
            // The whole id array is handed to eq in a single call.
            criteria.eq(jgroupidMeta(), jgroupIds);
        }
    }

    public static class ByUserId extends By {
        protected String[] userIds;

        public ByUserId(String... userIds) {
            this.userIds = userIds;
        }

        @Override
        public void addCriterion(DetachedCriteria criteria) {
            criteria.eq(useridMeta(), userIds);
        }
    }

    public static class ByPrincipal extends By {
        protected String[] principals;

        public ByPrincipal(String... principals) {
            this.principals = principals;
        }

        @Override
        public void addCriterion(DetachedCriteria criteria) {
            // Names are converted to principal ids each time addCriterion is called, not once at
            // construction.
            criteria.eq(jprincipalIdMeta(), ElementUtils.getJprincipalIds(principals));
        }
    }

    public static class ByPrincipalId extends By {
        protected Integer[] principalIds;

        public ByPrincipalId(Integer... principalIds) {
            this.principalIds = principalIds;
        }

        @Override
        public void addCriterion(DetachedCriteria criteria) {
            criteria.eq(jprincipalIdMeta(), principalIds);
        }
    }

    /**
     * Factory methods returning the matching subclass, e.g. By.userid("u1", "u2") builds a
     * ByUserId for both ids.
     */
    public static By userid(String... userids) {
        return new ByUserId(userids);
    }

    public static By jgroupId(Integer... jgroupids) {
        return new ByJgroupId(jgroupids);
    }

    public static By principal(String... principals) {
        return new ByPrincipal(principals);
    }

    public static By principalId(Integer... principalIds) {
        return new ByPrincipalId(principalIds);
    }
}
