package jp.dravovio.jfc.gen.sourcefilemanager;

/**
 * 生成結果のうち、コンパイルが必要なファイルです。
 */
public interface IGeneratorController {

    /** 生成結果を空にします。（ソースが生成されなかった場合） */
    void clear();

    /** @return 新規または変更されたコンパイル対象ファイル（srcgen からのパス） */
    String[] getModifiedCompilationFiles();

    /** @return 削除されたコンパイル対象ファイル（srcgen からのパス） */
    String[] getDeletedCompilationFiles();
}
