/*
 * Reads the srcgen.csv of a generated source folder once, in getInstance, into two lists: Java
 * files that were created or changed, and Java files that were deleted. After that the lists are
 * only read or emptied and the file is never read again. When the file is missing, the controller
 * starts with both lists empty.
 */
package jp.dravovio.jfc.gen.sourcefilemanager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.dravovio.jfc.gen.SourceWriter;

/**
 * srcgen.csv（"状態,パス,モデルID"）から、コンパイル対象（*.java）の新規・変更・削除ファイルを取得します。
 */
public class GeneratorControllerFile implements IGeneratorController {

    private final List<String> modified = new ArrayList<String>();
    private final List<String> deleted = new ArrayList<String>();

    /**
     * @param dir srcgen.csv のあるディレクトリ
     * @param charsetName srcgen.csv の文字コード
     */
    public static IGeneratorController getInstance(final String dir, final String charsetName) {
        final GeneratorControllerFile controller = new GeneratorControllerFile();
        final File csv = new File(dir, SourceWriter.SRCGEN_CSV);
        if (csv.exists()) {
            try {
                for (final String line : Files.readAllLines(csv.toPath(), Charset.forName(charsetName))) {
                    // The -1 limit keeps trailing empty fields. Rows with fewer than two fields,
                    // or whose path does not end in .java, are skipped.
                    final String[] row = line.split(",", -1);
                    if (row.length < 2 || !row[1].endsWith(".java")) {
                        continue;
                    }
                    // new and modified rows share one list; any other status word, a header row
                    // included, is ignored, and a path that repeats is kept each time.
                    if ("new".equals(row[0]) || "modified".equals(row[0])) {
                        controller.modified.add(row[1]);
                    } else if ("deleted".equals(row[0])) {
                        controller.deleted.add(row[1]);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return controller;
    }

    @Override
    public void clear() {
        modified.clear();
        deleted.clear();
    }

    @Override
    public String[] getModifiedCompilationFiles() {
        return modified.toArray(new String[modified.size()]);
    }

    @Override
    public String[] getDeletedCompilationFiles() {
        return deleted.toArray(new String[deleted.size()]);
    }
}
