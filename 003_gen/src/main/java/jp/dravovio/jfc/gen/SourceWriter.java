/*
 * Writes generated files under a base directory and keeps a CSV record of what each run produced.
 * Calls must go open, then write as often as needed, then close. All three share the static base
 * directory and the map of this run's writes, and the synchronized methods keep them consistent.
 * close merges the previous CSV with this run's writes, deletes stale files of the target models,
 * and resets the state for the next run.
 */
package jp.dravovio.jfc.gen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 生成したファイルを書き込み、生成結果を srcgen.csv に記録します。<br>
 * srcgen.csv は一行に一ファイルで、"状態,/ベースディレクトリからのパス,モデルID" です。状態は
 * new（新規）、modified（内容が変わった）、keep（変わらない、または今回の生成対象外）、deleted（生成されなくなり削除した）です。
 */
public class SourceWriter {

    private static final Logger logger = Logger.getLogger(SourceWriter.class);

    /** 生成結果のファイル名 */
    public static final String SRCGEN_CSV = "srcgen.csv";

    /**
     * Null before open and after close; close does nothing while it is null.
     */
    private static File basedir;

    /** パス → {状態, モデルID}（今回書き込んだもの） */
    private static final Map<String, String[]> written = new LinkedHashMap<String, String[]>();

    protected SourceWriter() {
    }

    /**
     * 生成を始めます。
     * @param dir ベースディレクトリ（srcgen.csv を置くディレクトリ）
     */
    public static synchronized void open(final String dir) {
        basedir = new File(dir);
        written.clear();
    }

    /**
     * ファイルを書き込みます。（UTF-8）
     * @param path ベースディレクトリからのパス（"/" で始まる）
     * @param content 内容
     * @param modelId ファイルが属するモデルID
     */
    public static synchronized void write(final String path, final String content, final String modelId)
            throws IOException {
        // A file whose bytes equal the new content is marked keep and left untouched, so its
        // timestamp does not change. Any other existing file is modified, and a missing one is
        // new.
        final File file = new File(basedir, path);
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String status = "new";
        if (file.exists()) {
            status = Arrays.equals(Files.readAllBytes(file.toPath()), bytes) ? "keep" : "modified";
        }
        if (!"keep".equals(status)) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        // Keys use "/" on every platform so they match the path column of the CSV. Writing the
        // same path twice replaces the status but keeps its original position.
        written.put(path.replace(File.separatorChar, '/'), new String[] { status, modelId });
    }

    /**
     * 生成を終えて srcgen.csv を書き込みます。前回の記録にあって今回書き込まれなかった対象モデルのファイルは削除します。
     * @param targetModelIds 今回の生成対象のモデルID。null は全てのモデル
     */
    public static synchronized void close(final Set<String> targetModelIds) {
        if (basedir == null) {
            return;
        }
        try {
            writeCsv(targetModelIds);
        } catch (IOException e) {
            logger.error("failed to write " + SRCGEN_CSV + ": " + e.getMessage(), e);
        }
        written.clear();
        basedir = null;
    }

    private static void writeCsv(final Set<String> targetModelIds) throws IOException {
        basedir.mkdirs();
        final File csv = new File(basedir, SRCGEN_CSV);
        final List<String> lines = new ArrayList<String>();
        if (csv.exists()) {
            for (final String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty fields, so a row with an empty model id still
                // has three columns.
                final String[] row = line.split(",", -1);
                // Skips short rows, rows this run rewrote and rows already marked deleted, so a
                // deleted row disappears from the record one run after the deletion.
                if (row.length < 3 || written.containsKey(row[1]) || "deleted".equals(row[0])) {
                    continue;
                }
                // A null target set means all models. Example: a previous row "new,/a.jsp,m1" in a
                // run targeting m1 that did not write /a.jsp deletes the file and records
                // "deleted,/a.jsp,m1". A model outside the target set keeps its row as keep.
                if (targetModelIds == null || targetModelIds.contains(row[2])) {
                    Files.deleteIfExists(new File(basedir, row[1]).toPath());
                    lines.add("deleted," + row[1] + "," + row[2]);
                } else {
                    lines.add("keep," + row[1] + "," + row[2]);
                }
            }
        }
        // This run's writes follow the carried-over rows, in write order.
        for (final Map.Entry<String, String[]> e : written.entrySet()) {
            lines.add(e.getValue()[0] + "," + e.getKey() + "," + e.getValue()[1]);
        }
        Files.write(csv.toPath(), lines, StandardCharsets.UTF_8);
    }
}
