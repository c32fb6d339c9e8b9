/*
 * Extends commons-lang ClassUtils with path helpers and generic-type lookups. Package directories
 * and .java paths are made by replacing the dots in names with a separator, '/' by default. The
 * entity and condition lookups all route through getGenericType. It climbs the superclass chain to
 * the direct subclass of a target generic base, reads the named type argument there, and follows
 * type variables back down the recorded chain. getTypeClass resolves a property meta to its
 * declared field type, and the last four methods delegate to jp.dravovio.util.ClassUtils.
 */
package jp.dravovio.jfc.core.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Stack;

import jp.dravovio.jfc.dao.CriteriaConverter;
import jp.dravovio.jfc.dao.JFCHibernateDao;
import jp.dravovio.jfc.meta.ContainerMeta;
import jp.dravovio.jfc.meta.ContainerPropertyMeta;
import jp.dravovio.jfc.meta.PropertyMetaBase;
import jp.dravovio.jfc.model.ContainerBase;
import jp.dravovio.jfc.service.JFCAbstractEntityService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClassUtils extends org.apache.commons.lang.ClassUtils {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(ClassUtils.class);

    public static final String JAVA_FILE_EXTENSION = "java";

    protected ClassUtils() {}

    // =========================================================================
    // package directory
    // =========================================================================

    /**
     * パッケージディレクトリを取得します。
     * <p>
     * 例 : jp/dravovio/jfc/core/support/velocity
     * 
     * @param clazz
     * 
     * @return パッケージディレクトリ
     */
    public static String getPackageDir(final Class<?> clazz) {
        return getPackageDir(clazz, '/');
    }

    /**
     * パッケージディレクトリを取得します。
     * <p>
     * 例 : jp/dravovio/jfc/core/support/velocity
     * 
     * @param clazz
     * @param separator
     * 
     * @return パッケージディレクトリ
     */
    public static String getPackageDir(final Class<?> clazz, final char separator) {
        // e.g. jp.dravovio.jfc.core.support.velocity.X gives
        // jp/dravovio/jfc/core/support/velocity.
        return getPackageName(clazz).replace('.', separator);
    }

    /**
     * Uses the canonical name, so jp.dravovio.Foo maps to jp/dravovio/Foo.java and a nested
     * Outer.Inner maps to Outer/Inner.java.
     */
    public static String getJavaFilePath(final Class<?> clazz) {
        return getJavaFilePath(clazz, '/');
    }

    public static String getJavaFilePath(final Class<?> clazz, final char separator) {
        return getJavaFilePath(clazz.getCanonicalName(), separator);
    }

    public static String getJavaFilePath(final String canonicalName) {
        return getJavaFilePath(canonicalName, '/');
    }

    /**
     * Every dot becomes the separator and ".java" is appended, so "a.b.C" with '/' gives
     * "a/b/C.java".
     */
    public static String getJavaFilePath(final String canonicalName, final char separator) {
        return new StringBuilder()
            .append(canonicalName.replace('.', separator))
            .append(".")
            .append(JAVA_FILE_EXTENSION)
            .toString();
    }

    // =========================================================================
    // HibernateDao
    // =========================================================================

    public static <E> Class<E> getDaoEntityClass(final Class<? extends JFCHibernateDao<?, ?>> clazz) {
        // Resolves the type argument named E of JFCHibernateDao as seen from clazz; the name must
        // match the variable declared on that base.
        return getGenericType(clazz, JFCHibernateDao.class, "E");
    }

    // =========================================================================
    // EntityService
    // =========================================================================

    public static <E> Class<E> getServiceEntityClass(final Class<? extends JFCAbstractEntityService<?, ?>> clazz) {
        // Same lookup for the type variable named E of JFCAbstractEntityService.
        return getGenericType(clazz, JFCAbstractEntityService.class, "E");
    }

    // =========================================================================
    // CriteriaConverter
    // =========================================================================

    public static <E> Class<E> getCriteriaConverterConditionClass(final Class<? extends CriteriaConverter<?>> clazz) {
        // Same lookup for the type variable named C of CriteriaConverter.
        return getGenericType(clazz, CriteriaConverter.class, "C");
    }

    // =========================================================================
    // Generics
    // =========================================================================

    public static <E, T> Class<E> getGenericType(Class<? extends T> clazz,
            final Class<T> targetClass, final String targetTypeName) {
        // Each class passed on the way up is pushed, so the top of the stack is the class just
        // below the one that extends targetClass directly.
        final Stack<Class<?>> stack = new Stack<Class<?>>();
        // targetClass must be a proper ancestor of clazz. Otherwise the walk passes Object, whose
        // superclass is null, and the next getSuperclass call fails with a NullPointerException.
        while (targetClass.equals(clazz.getSuperclass()) == false) {
            stack.push(clazz);
            clazz = (Class<? extends T>) clazz.getSuperclass();
        }

        // clazz is now the direct subclass of targetClass. For C extends B<Foo> and B<T> extends
        // Target<T>, clazz is B and the stack holds C.
        return getGenericType(clazz, targetTypeName, stack);
    }

    private static <E, T> Class<E> getGenericType(final Class<? extends T> clazz, final String targetTypeName,
            final Stack<Class<?>> stack) {
        // Pairs the superclass's declared parameters by index with the arguments clazz supplies.
        // clazz must extend its superclass with type arguments, or the cast to ParameterizedType
        // fails.
        final TypeVariable<?>[] typeParameters = clazz.getSuperclass().getTypeParameters();
        final Type[] actualTypes =
            ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments();

        Type actualType = null;
        // Matches the parameter by name; for Base<K, E> and targetTypeName "E", index 1 is chosen.
        for (int i = 0; i < typeParameters.length; i++) {
            if (targetTypeName.equals(typeParameters[i].getName())) {
                actualType = actualTypes[i];
            }
        }

        // No parameter with that name gives null.
        if (actualType == null) {
            return null;
        } else if (actualType instanceof Class) {
            // for : class -> class : extends ~ <.., String, ..>
            return (Class<E>) actualType;
        } else if (actualType instanceof TypeVariable) {
            // for : class -> superClass
            // example :
            //   class -> abstractClass<.., A extends Abstract, ..>
            //   abstractClass -> super<.., E extends criteriaConverter, ..>
            final TypeVariable<Class<?>> typeVariable = (TypeVariable<Class<?>>) actualType;
            // Tracing the example: at B the argument is the variable T, so C is popped and T is
            // looked up in C's superclass B, which gives Foo. If the starting class leaves the
            // argument as a variable, the stack is empty and pop throws EmptyStackException.
            final Class<?> subClass = stack.pop();
            return getGenericType(subClass, typeVariable.getName(), stack);
        } else if (actualType instanceof ParameterizedType) {
            // for : class -> <E extends criteriaConverter<JFCArrayCompositionExample>>
            final ParameterizedType parameterizedType = (ParameterizedType) actualType;
            // A parameterised argument such as List<String> resolves to its raw class, List.
            return (Class<E>) parameterizedType.getRawType();
        } else {
            // Other forms, such as a generic array T[], give null.
            return null;
        }
    }

    // =========================================================================
    // static
    // =========================================================================

    public static <P> Class<P> getTypeClass(final PropertyMetaBase<P> meta) {
        if (meta == null) {
            return null;
        }

        Class<?> parentClass = null;
        // Container properties are looked up on their parent's container class, and every other
        // property on its owning entity class.
        if (meta instanceof ContainerPropertyMeta) {
            parentClass = ((ContainerPropertyMeta<?>) meta).parent().containerClass();
        } else {
            parentClass = meta.entityMeta().entityClass();
        }
        Type type = null;
        try {
            // 派生モデルのStaticProperty
            type = parentClass.getDeclaredField(meta.name()).getGenericType();
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }

        Class<P> clazz = null;
        if (type == null) {
            return null;
        }

        if (type instanceof Class) {
            clazz = (Class<P>) type;
        }

        // for generics field
        if (type instanceof ParameterizedType) {
            final ParameterizedType parameterizedType = (ParameterizedType) type;
            // Only the first type argument is used, so List<String> gives String and Map<String,
            // Integer> also gives String. That argument must itself be a plain class, or the cast
            // fails.
            clazz = (Class<P>) parameterizedType.getActualTypeArguments()[0];
        }

        // Primitive field types come back as wrappers, for example int becomes Integer.
        return (Class<P>) primitiveToWrapper(clazz);
    }

    public static <P extends ContainerBase<P>> Class<P> getTypeClass(final ContainerMeta<P> meta) {
        // A null meta gives null; otherwise the container class is taken directly from the meta.
        if (meta == null) {
            return null;
        }
        return meta.containerClass();
    }

    public static <E> E newInstance(Class<E> clazz) {
        // These four methods are thin delegates to jp.dravovio.util.ClassUtils, with the result
        // cast to the caller's type.
        return (E) jp.dravovio.util.ClassUtils.newInstance(clazz);
    }

    public static final String getProperReturnType(Class<?> clazz) {
        return jp.dravovio.util.ClassUtils.getProperReturnType(clazz);
    }

    public static <E> E newInstanceByCopyConstructor(E obj) {
        return (E) jp.dravovio.util.ClassUtils.newInstanceByCopyConstructor(obj);
    }

    public static <E> E newInstanceByCopyConstructor(Class<E> clazz, E obj) {
        return (E) jp.dravovio.util.ClassUtils.newInstanceByCopyConstructor(clazz, obj);
    }

}
