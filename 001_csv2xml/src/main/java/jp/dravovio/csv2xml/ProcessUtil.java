/*
 * Prepares output directories: deleteXMLFile clears files ending in ".xml" or ".XML" from an
 * existing directory and then calls makeDirectorys, which creates the directory or rejects a path
 * that is not a directory. Failures are reported as IOException using message texts loaded from
 * the resource manager when the class is loaded.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;

import jp.dravovio.util.FileCopy;
import jp.dravovio.util.MessageResourceManager;

public class
ProcessUtil
{    
    public static final String RES_FAILED_MKDIR = "FAILED_MKDIR";
    private static String msgFailedMkdir;
    
    public static final String RES_WRONG_DIR = "WRONG_DIR";
    private static String msgWrongDir;
    
    public static final String RES_NO_DIR = "NO_DIR";
    private static String msgNoDir;
    
    /**
     * The message fields are static and are filled when the class is loaded.
     */
    static
    {
        msgFailedMkdir = MessageResourceManager.getMessageForCode(
                ProcessUtil.class, RES_FAILED_MKDIR);
        msgWrongDir = MessageResourceManager.getMessageForCode(
                ProcessUtil.class, RES_WRONG_DIR);
        msgNoDir = MessageResourceManager.getMessageForCode(
                ProcessUtil.class, RES_NO_DIR);
    }
    
    /**
     * 指定したディレクトリにXMLファイルが存在するとき、それを削除する.
     * ディレクトリが存在しない場合、作成する.
     * @param outdir	対象のディレクトリ.
     * @exception IOException	入出力例外.
     */
    protected static void
    deleteXMLFile(File outdir)
    throws IOException
    {
        if (outdir == null) {
            throw new IOException(msgNoDir);
        }
	// Only an existing directory is cleared; a missing one is left for makeDirectorys to create.
	if (outdir.exists()) {
	    FileCopy.delete(outdir,
		false,
		new XMLExtensionFilenameFilter());
	}
        makeDirectorys(outdir);
    }
    
    protected static void
    makeDirectorys(File dir)
    throws IOException
    {
        if (dir == null) {
            throw new IOException(msgNoDir);
        }
	if (!dir.exists()) {
	    // mkdirs also creates missing parent directories; a false return means the path could not
	    // be made, and the message is formatted with the directory as its first argument.
	    if (!dir.mkdirs()) {
                Object[]    oa = {dir};
		String msg = new MessageFormat(msgFailedMkdir).format(oa);
                throw new IOException(msg);
	    }
	} else if (!dir.isDirectory()) {
            Object[] oa = {dir};
            String msg = new MessageFormat(msgWrongDir).format(oa);
	    throw new IOException(msg);
	}
    }
    
    protected static class
    XMLExtensionFilenameFilter
    implements FilenameFilter
    {
	public boolean
	accept(File dir, String name)
	{
	    // Matching is by suffix with exactly these two casings, so a name such as "a.Xml" is kept.
	    return name.endsWith(".xml") || name.endsWith(".XML");
	}
    }
}
