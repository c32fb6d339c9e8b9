package jp.dravovio.jfc.model.jfcjobschedule;

/**
 * ジョブスケジュールです。（生成されたアプリケーションが実装します）
 */
public interface IJfcjobschedule {
}
