/*
 * Describes the user model with one single-valued and two multi-valued property metas, each named
 * after its Juser field and pointing back to this meta. StoreModelUtils.meta finds this class by
 * appending Meta to Juser's class name, so both names and the package must stay in step.
 */
package jp.dravovio.jfc.model.juser;

import jp.dravovio.jfc.meta.EntityMeta;
import jp.dravovio.jfc.meta.MultiPropertyMeta;
import jp.dravovio.jfc.meta.PropertyMeta;

/**
 * ユーザモデルのメタ情報です。
 */
public class JuserMeta extends EntityMeta<Juser> {

	/**
	 * Passing this is valid here because field initialisers run after super(Juser.class) has
	 * already stored the entity class.
	 */
	private final PropertyMeta<String> userid = new PropertyMeta<String>("userid", this);

	private final MultiPropertyMeta<Integer> jgroupid = new MultiPropertyMeta<Integer>("jgroupid", this);

	private final MultiPropertyMeta<Integer> jprincipalId = new MultiPropertyMeta<Integer>("jprincipalId", this);

	public JuserMeta() {
		super(Juser.class);
	}
}
