/*
 * Carries the Class object of a container model type, so meta code can reach that container class
 * at run time.
 */
package jp.dravovio.jfc.meta;

import jp.dravovio.jfc.model.ContainerBase;

/**
 * コンテナ（繰り返しコンテナなど）のメタ情報です。
 * @param <P> コンテナの型
 */
public class ContainerMeta<P extends ContainerBase<P>> {

	private final Class<P> containerClass;

	public ContainerMeta(final Class<P> containerClass) {
		this.containerClass = containerClass;
	}

	public Class<P> containerClass() {
		return containerClass;
	}
}
