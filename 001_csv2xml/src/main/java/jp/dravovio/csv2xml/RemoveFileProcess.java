/*
 * Deletes one file named by configuration, after expanding parameters in the base directory and
 * file name and checking that the resolved file lies inside the base directory. The constructor
 * reads the basedir, srcfilename and errornothingfile attributes and refuses to build without the
 * first two. process then logs the request, applies the containment check and handles a missing
 * file or a directory before deleting.
 */
package jp.dravovio.csv2xml;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class
RemoveFileProcess
implements Process
{
    private static final boolean debug = false;
    
    protected static Logger logger = Logger.getLogger(RemoveFileProcess.class);

    @Override
    public String
    toString()
    {
	return getClass().getSimpleName() + "{baseDir=" + baseDir
	    + ",sourceFile=" + sourceFile
	    + ",errorNothingFile=" + errorNothingFile + "}";
    }

    public static final String RES_RUN_REMOVE_FILE = "RUN_REMOVE_FILE";
    private static String msgRunRemoveFile;

    public static final String RES_ILLEGAL_PATH = "ILLEGAL_PATH";
    private static String msgIllegalPath;
    
    public static final String RES_NO_FILE_EXISTS = "NO_FILE_EXISTS";
    private static String msgNoFileExists;
    
    public static final String RES_FILE_IS_DIR = "FILE_IS_DIR";
    private static String msgFileIsDir;

    public static final String RES_NO_BASE_DIR = "NO_BASE_DIR";
    private static String msgNoBaseDir;

    public static final String RES_NO_FILE = "NO_FILE";
    private static String msgNoFile;

    private String baseDir;
    private String sourceFile;
    private boolean	errorNothingFile;
    
    protected
    RemoveFileProcess(Element elem)
    throws IllegalStateException
    {
        // The message texts are static, so each construction reloads them for all instances.
        msgRunRemoveFile = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_RUN_REMOVE_FILE);
        msgIllegalPath = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_ILLEGAL_PATH);
        msgNoFileExists = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_NO_FILE_EXISTS);
        msgFileIsDir = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_FILE_IS_DIR);
        msgNoBaseDir = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_NO_BASE_DIR);
        msgNoFile = MessageResourceManager.getMessageForCode(
                RemoveFileProcess.class, RES_NO_FILE);
	this.errorNothingFile = false;
	loadConfig(elem);
        // getAttribute yields an empty string for an absent attribute, which loadConfig skips,
        // leaving the field null and triggering these checks.
        if (baseDir == null) {
            throw new IllegalStateException(msgNoBaseDir);
        }
	if (sourceFile == null) {
            throw new IllegalStateException(msgNoFile);
        }
    }

    private void
    loadConfig(Element elem)
    throws IllegalStateException
    {
	String	s;
	s = elem.getAttribute("basedir");
        if (!s.equals("")) {
            this.baseDir = s;
        }
        s = elem.getAttribute("srcfilename");
        if (!s.equals("")) {
            this.sourceFile = s;
        }
	s = elem.getAttribute("errornothingfile");
	if (!s.equals("")) {
	    // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty text
	    // gives false.
	    this.errorNothingFile = Boolean.valueOf(s);
	}
    }
    
    public boolean
    process(Map params)
    throws IOException
    {
	File	BaseDir = new File(ReplaceProcessor.replaceString(this.baseDir, params));
	File	SourceFile = new File(BaseDir,
	    ReplaceProcessor.replaceString(sourceFile, params));
        String  msg;
	// These three values are the arguments {0}, {1} and {2} of every message built below.
	Object[] oa = {BaseDir, SourceFile,
	    errorNothingFile};
        
        msg = new MessageFormat(msgRunRemoveFile).format(oa);
        logger.info(msg);

        // Canonical paths resolve "." and ".." segments, so a srcfilename such as "../x" is judged
        // by where it really points.
        String      cnnBaseDir = BaseDir.getCanonicalPath();
        String      cnnSourceFile = SourceFile.getCanonicalPath();
        // 名前の前方一致だけで隣のディレクトリを許さないよう、区切り文字まで比較する
        String      basePrefix = cnnBaseDir.endsWith(File.separator)
            ? cnnBaseDir : cnnBaseDir + File.separator;
        
        // For example, with base /data/in the file /data/inbox/a.txt fails because the prefix is
        // "/data/in/"; the base directory itself also fails, as it lacks the trailing separator.
        if (!cnnSourceFile.startsWith(basePrefix)) {
            throw new IOException(msgIllegalPath);
        }
	
	if (!SourceFile.exists()) {
            msg = new MessageFormat(msgNoFileExists).format(oa);
	    // A missing file is an error only when errornothingfile is set; otherwise it is logged and
	    // treated as success.
	    if (errorNothingFile) {
		throw new IOException(msg);
	    }
            logger.info(msg);
	    return true;
	} else if (SourceFile.isDirectory()) {
            msg = new MessageFormat(msgFileIsDir).format(oa);
            throw new IOException(msg);
	}
	
	// A failed delete is reported through the false return, not an exception.
	return SourceFile.delete();
    }
}
