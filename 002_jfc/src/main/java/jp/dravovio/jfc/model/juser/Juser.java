/*
 * Defines the user model's fields, whose names match the property metas declared in JuserMeta.
 */
package jp.dravovio.jfc.model.juser;

import java.util.List;

import jp.dravovio.jfc.model.ContainerBase;

/**
 * ユーザモデルです。
 */
public class Juser extends ContainerBase<Juser> {

	private String userid;

	private List<Integer> jgroupid;

	private List<Integer> jprincipalId;
}
