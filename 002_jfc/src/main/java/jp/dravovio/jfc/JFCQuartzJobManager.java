/*
 * Declares the operations for scheduling jobs with Quartz, plus the job name, group name and
 * parameter key constants those jobs share.
 */
package jp.dravovio.jfc;

import java.util.Map;

import jp.dravovio.jfc.model.jfcjobschedule.IJfcjobschedule;

/**
 * Quartzを使ったジョブを管理するクラス
 * 
 */
public interface JFCQuartzJobManager {

	/** ジョブ名 : scheduleRAMJob */
	public static final String MESSAGE_scheduleRAMJob = "scheduleRAMJob";

	/**
	 * ジョブグループ名
	 */
	public static final String JobGroupName = "wagby";

	/**
	 * Uses the "__jfcjob_" prefix, which differs from the "__jfc_" keys of IActionParameter.
	 */
	public static final String JobparamKey = "__jfcjob_jobparam";

	/**
	 * Quartzの内容をすべてスケジュールする
	 */
	public void scheduleAllJob();

	/**
	 * Quartzの内容をアップデートする
	 */
	public void updateJob();

	/**
	 * jdbcのJobを管理する。
	 */
	public void scheduleJDBCJob();

	/**
	 * RAM版のJobを管理する。
	 */
	public void scheduleRAMJob();

	/**
	 * 登録されているジョブスケジュールを即時実行する
	 * 
	 * @param p
	 * @param jobschedule
	 */
	public void scheduleJobNow(ActionParameter p, IJfcjobschedule jobschedule);

	/**
	 * キューのジョブを実行する
	 * 
	 * @param p
	 * @param eManager
	 */
	public void processQueue(ActionParameter p, Map<String,Object> params, Map<String,Object> appMap, Map<String,Object> AppMap,
			JFCErrorManager eManager);

}
