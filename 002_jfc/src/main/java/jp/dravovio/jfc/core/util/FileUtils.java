/*
 * Extends commons-io FileUtils with copy, move, unzip, untar and zip operations that run Ant tasks
 * from code. Each call builds a fresh initialised Ant Project, configures a single task, and
 * executes it. Copy, move and extraction resolve paths canonically and rethrow the resulting
 * IOException unchecked. Blank include or exclude patterns are not applied, so the task keeps its
 * defaults.
 */
package jp.dravovio.jfc.core.util;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.io.File;
import java.io.IOException;

import jp.dravovio.jfc.core.charset.Charsets;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

public class FileUtils extends org.apache.commons.io.FileUtils {

    protected FileUtils() {}

    /**
     * Every Ant task needs an owning Project; init sets up the project's built-in properties and
     * definitions.
     */
    protected static Project createProject() {
        Project project = new Project();
        project.init();
        return project;
    }

    public static void copy(final String srcDir, final String includes, final String excludes,
            final String destDir, final boolean overwrite) {
        // String paths are wrapped as File unchanged, so relative paths resolve against the
        // working directory.
        copy(new File(srcDir), includes, excludes, new File(destDir), overwrite);
    }

    public static void copy(final File srcDir, final String includes, final String excludes,
            final File destDir, final boolean overwrite) {
        final Copy copy;
        try {
            copy = new Copy();
            copy.setProject(createProject());
            // Copied files keep their source modification time. With overwrite false, Ant skips a
            // target that is not older than its source.
            copy.setPreserveLastModified(true);
            // getCanonicalFile resolves "." and ".." and may throw IOException, which is rethrown
            // as RuntimeException.
            copy.setTodir(destDir.getCanonicalFile());
            copy.setOverwrite(overwrite);
            final FileSet fileset = new FileSet();
            fileset.setDir(srcDir.getCanonicalFile());
            if (isNotBlank(includes)) {
                fileset.setIncludes(includes);
            }
            if (isNotBlank(excludes)) {
                fileset.setExcludes(excludes);
            }
            copy.addFileset(fileset);
            copy.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // -------------------------------------------------------------------------

    public static void move(final String srcDir, final String includes, final String excludes,
            final String destDir, final boolean overwrite) {
        move(new File(srcDir), includes, excludes, new File(destDir), overwrite);
    }

    public static void move(final File srcDir, final String includes, final String excludes,
            final File destDir, final boolean overwrite) {
        try {
            // Same setup as copy, but Ant's Move task removes the sources after copying them.
            final Move move = new Move();
            move.setProject(createProject());
            move.setPreserveLastModified(true);
            move.setTodir(destDir.getCanonicalFile());
            move.setOverwrite(overwrite);
            final FileSet fileset = new FileSet();
            fileset.setDir(srcDir.getCanonicalFile());
            if (isNotBlank(includes)) {
                fileset.setIncludes(includes);
            }
            if (isNotBlank(excludes)) {
                fileset.setExcludes(excludes);
            }
            move.addFileset(fileset);
            move.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // =========================================================================
    // zip
    // =========================================================================

    public static void unzip(final File zipFile, final String includes, final String excludes,
            final File destDir) {
        unzip(zipFile, createPatternSet(includes, excludes), destDir);
    }

    protected static PatternSet createPatternSet(final String includes, final String excludes) {
        if (isBlank(includes) && isBlank(excludes)) {
            return null;
        }

        final PatternSet patternSet = new PatternSet();
        if (isNotBlank(includes)) {
            patternSet.setIncludes(includes);
        }
        if (isNotBlank(excludes)) {
            patternSet.setExcludes(excludes);
        }
        return patternSet;
    }

    public static void unzip(final File zipFile, final PatternSet patternSet, final File destDir) {
        final Expand unzip;
        try {
            unzip = new Expand();
            // The task type and name label Ant's messages for this task, and the owning Target is
            // empty.
            unzip.setTaskType("unzip");
            unzip.setTaskName("unzip");
            unzip.setOwningTarget(new Target());
            unzip.setProject(createProject());
            unzip.setSrc(zipFile.getCanonicalFile());
            unzip.setDest(destDir.getCanonicalFile());
            if (patternSet != null) {
                unzip.addPatternset(patternSet);
            }
            unzip.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // =========================================================================
    // tar
    // =========================================================================

    public static void untar(final File tgzFile, final String includes, final String excludes,
            final File destDir) {
        untar(tgzFile, createPatternSet(includes, excludes), destDir);
    }

    public static void untar(final File tgzFile, final PatternSet patternSet, final File destDir) {
        final Untar untar;
        try {
            untar = new Untar();
            untar.setProject(createProject());
            // Only gzip-compressed tar archives are read, such as .tgz or .tar.gz files.
            final Untar.UntarCompressionMethod compression = new Untar.UntarCompressionMethod();
            compression.setValue("gzip");
            untar.setCompression(compression);
            untar.setSrc(tgzFile.getCanonicalFile());
            untar.setDest(destDir.getCanonicalFile());
            if (patternSet != null) {
                untar.addPatternset(patternSet);
            }
            untar.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // -------------------------------------------------------------------------

    public static void zip(final File basedir, final File destFile) {
        // Null patterns leave the task's defaults, so everything under basedir is zipped.
        zip(basedir, null, null, destFile);
    }

    public static void zip(final File basedir, final String includes, final String excludes,
            final File destFile) {
        final Zip zip = new Zip();
        zip.setProject(createProject());
        // Unlike the other operations, paths are used as given without canonical resolution, and
        // patterns are passed straight to the task.
        zip.setBasedir(basedir);
        zip.setIncludes(includes);
        zip.setExcludes(excludes);
        zip.setDestFile(destFile);
        // Update mode adds entries to an existing destFile instead of recreating it.
        zip.setUpdate(true);
        // Entry names use the encoding named by Charsets.UTF8.
        zip.setEncoding(Charsets.UTF8.name());
        zip.execute();
    }

}
