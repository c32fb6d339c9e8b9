/*
 * Converter that maps a container to a copy made through its copy constructor. It reports the
 * element type given at construction as its target component type.
 */
package jp.dravovio.jfc.core.util;

import jp.dravovio.jfc.core.pattern.Converter;
import jp.dravovio.jfc.model.ContainerBase;

public class CloneConverter<E extends ContainerBase<E>> extends Converter<E, E> {

    /**
     * Kept only so getTargetComponentType can return it; convert does not use it.
     */
    private final Class<E> targetComponentType;

    public CloneConverter(Class<E> targetComponentType) {
        this.targetComponentType = targetComponentType;
    }

    @Override
    public E convert(E source) {
        return ClassUtils.newInstanceByCopyConstructor(source);
    }

    @Override
    protected Class<E> getTargetComponentType() {
        return targetComponentType;
    }

}
