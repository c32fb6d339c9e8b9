/*
 * Streams a file that an earlier request registered in the HTTP session back to the browser as an
 * inline download. The "path" request parameter is the name of a session attribute that holds the
 * file's location on disk. The optional "fname" parameter names a second attribute that gives the
 * display name, and it is also the suffix of the per-file check keys built from the public prefix
 * constants. Unless the session turns the check off for that key, checkFile runs the
 * "beforeDownload" script hook, and any message it returns redirects to the error mapping. Missing
 * parameters, session entries or files redirect to the not-found page instead.
 */
package jp.dravovio.jfc.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.ActionParameterContainer;
import jp.dravovio.jfc.IActionParameter;
import jp.dravovio.jfc.JFCUtils;
import jp.dravovio.jfc.ScriptCodeRunner;
import jp.dravovio.jfc.User;
import jp.dravovio.util.WebStringEncodeUtilities;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.ServletContextResourceLoader;

/**
 * UPLOADFILE型モデルアイテムのファイル情報用ダウンロードコントローラ
 *
 */
@Controller
public class DownloadFileController {
    
    /**
     * Relative to the web application; sendRedirectFileNotFound prefixes it with the context path
     * and a "/".
     */
    private static final String FILE_NOT_FOUND_URL = "fileNotFound.jsp";
    
    private static final Logger logger = Logger.getLogger(DownloadFileController.class);

    /**
     * セッション上でファイルチェック無効にするか否かのフラグ用キーの接頭辞
     */
    public static final String DISABLECHECKFILE_HEADER = "__jfc_DownloadFileController_disableCheckFile_";
    
    /**
     * セッション上ではファイル情報単位で紐付けられるモデルIDのチェック用キーの接頭辞
     */
    public static final String MODELID_HEADER = "__jfc_DownloadFileController_modelId_";
    /**
     * セッション上ではファイル情報単位で紐付けられる主キーのチェック用キーの接頭辞
     */
    public static final String PKEY_HEADER = "__jfc_DownloadFileController_pkey_";
    /**
     * セッション上ではファイル情報単位で紐付けられるモデルアイテム名のチェック用キーの接頭辞
     */
    public static final String MODELITEMNAME_HEADER = "__jfc_DownloadFileController_modelitemName_";
    
    /**
     * セッション上でcheckFilleのエラーメッセージ取得用キー 
     */
    public static final String SCRIPTERRORMESSAGE_KEY = "__jfc_DownloadFileController_scriptErrorMessage";
    
    /**
     * Injected Spring context, used to look up the session user, the ActionParameterContainer bean
     * and to build a new ActionParameter.
     */
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * アップロードされたUPLOADFILE型モデルアイテムのファイル情報用のgetメソッドです。<br>
     * このメソッドは、UPLOADFILE型のモデルアイテムにアップロードされたファイル情報をダウンロードさせる処理を行います。
     * @param request HTTP リクエスト
     * @param response HTTP レスポンス
     * @throws IOException
     */
    @RequestMapping("/wagbyDownload2.*")
    public void get(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession() creates a session if the request has none, so such a request simply finds
        // no stored filename and is redirected as not found.
        HttpSession session = request.getSession();
        String xpath = request.getParameter("path");
        
        if (xpath == null || xpath.length()==0) {
            logger.info("path is null or zero.");
            sendRedirectFileNotFound(request, response);
            return;
        }
        
        String userid = null;
        // The user name is only used by the audit log at the end; it stays null for a request
        // without a user and is logged as "Unknown".
        User user = JFCUtils.getUserInSession(session, applicationContext);
        if (user != null) {
            userid = user.getUsername();
        }
        // The path parameter is not a file path itself but the session attribute name under which
        // the real file location was stored.
        String filename = (String)session.getAttribute(xpath);

        if (filename == null || filename.length()==0) {
            logger.info("filename is null or zero.");
            sendRedirectFileNotFound(request, response);
            return;
        }

        // On platforms whose separator is not a backslash, backslashes become slashes so that a
        // Windows-style stored name still resolves; on Windows the name is left as is.
        if (File.separatorChar != '\\') {
            filename = filename.replace('\\', '/');
        }
        File file = new File(filename);
        // A relative name is resolved against the bin directory under the catalina.home system
        // property, e.g. "upload/a.txt" becomes catalina.home/bin/upload/a.txt.
        if (!file.isAbsolute()) {
            File catalinahome_bin_dir = new File(
                    System.getProperty("catalina.home"), "bin");
            file = new File(catalinahome_bin_dir, filename);
        }
        
        // ファイルが存在しない場合はエラーをだす
        if (!file.exists()) {
            // fileが存在していない場合
            logger.info("target file " + file.getAbsolutePath() + " is not found.");
            sendRedirectFileNotFound(request, response);
            return;
        }
        
        // fpath is used both to find the display name and as the suffix of all four check keys
        // below, so a request without fname looks up keys ending in "null".
        String fpath = request.getParameter("fname");
        String savefilename = null;
        if(fpath != null && fpath.length() > 0) {
            savefilename = (String)session.getAttribute(fpath);
        }
        
        String fname;
        // A stored display name wins; otherwise the last segment of the on-disk file name is used.
        if(savefilename != null && savefilename.length() > 0) {
            fname = savefilename;
        } else {
            fname = file.getName();
        }
        
        // Keeps only the text after the last separator of either kind, e.g. "C:\dir/sub\a.pdf"
        // gives index1 = 10 and index2 = 6, so fname becomes "a.pdf". A name ending in a separator
        // is kept whole because the remainder would be empty, and with no separator both indexes
        // are -1 and nothing changes.
        int index1 = fname.lastIndexOf('\\');
        int index2 = fname.lastIndexOf('/');
        if(index1 > index2) {
            if (index1 >= 0 && index1 + 1 < fname.length()) {
                fname = fname.substring(index1 + 1);
            }
        }else if(index1 < index2) {
            if (index2 >= 0 && index2 + 1 < fname.length()) {
                fname = fname.substring(index2 + 1);
            }
        }
        
        // セッションの情報よりファイルチェック無効か否かを確認
        Object disableCheckFile = session.getAttribute(DISABLECHECKFILE_HEADER + fpath);
        // Only an attribute holding Boolean true skips the check; a missing attribute or false
        // runs it.
        if(disableCheckFile == null || (Boolean)disableCheckFile != true) {
            // セッション情報からファイルの対応するモデルID、主キー値、アイテム名の情報を取得
            String modelId = (String)session.getAttribute(MODELID_HEADER + fpath);
            String pkey = (String)session.getAttribute(PKEY_HEADER + fpath);
            String modelitemName = (String)session.getAttribute(MODELITEMNAME_HEADER + fpath);
            // All three identifiers must have been stored for this fname key; if any is missing
            // the request is treated as not found rather than as a script error.
            if (modelId == null || pkey == null || modelitemName == null) {
                sendRedirectFileNotFound(request, response);
                return;
            }
            
            // スクリプトでファイルの妥当性をチェックし、スクリプトで異常が発生した場合は異常情報を画面に返却
            // スクリプトメッセージが返却された場合は、以降の処理は行わない
            String msg = checkFile(request, response, user, fname, file, modelId, pkey, modelitemName);
            if (msg != null && msg.length() > 0) {
                sendRedirectScriptError(request, response, msg);
                return;
            }
        }
        
        // Expires set to the current time, together with the no-cache headers, tells browsers and
        // proxies not to reuse the response.
        response.setHeader("Expires", getHTTPDate());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", 
                "no-store, no-cache, must-revalidate, private");
        // The declared length is the on-disk size, set before any byte is streamed.
        response.setContentLengthLong(file.length());
        MimetypesFileTypeMap mimetypes;
        // The MIME map is rebuilt from /WEB-INF/mime.types on each request, and try-with-resources
        // closes that stream once the map has been read.
        try (InputStream istream = session.getServletContext().getResourceAsStream("/WEB-INF/mime.types")) {
            mimetypes = new MimetypesFileTypeMap(istream);
        }
        // The lookup uses the lower-cased display name, so "REPORT.PDF" and "report.pdf" get the
        // same type.
        String mimetype = mimetypes.getContentType(fname.toLowerCase());
        // The charset appended to the content type is chosen by JFCUtils from the MIME type.
        Charset download_charset = JFCUtils.getDownloadCharset(mimetype);
        response.setContentType(mimetype + "; charset=" + download_charset.toString());

        String encoded_fname = WebStringEncodeUtilities.encodeAttachedFileName(fname, request);
        // "inline" lets the browser show the file itself when it can; the name is encoded by a
        // helper that also receives the request.
        response.setHeader("Content-disposition", "inline; filename=\"" + encoded_fname + "\"");

        OutputStream output = response.getOutputStream();
        InputStream input = new FileInputStream(file);

        logger.debug("Start download " + fname);

        // Copies in 1024-byte chunks until read returns -1. A copy failure is logged and rethrown,
        // and finally closes both streams, logging close failures only at debug level so they do
        // not replace the original exception.
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (Exception e) {
            logger.error("Failed download " + fname, e);
            throw e;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                logger.debug("close failed, input file " + file, e);
            }
            try {
                output.close();
            } catch (Exception e) {
                logger.debug("close failed, output response", e);
            }
        }

        logger.debug("Finished download " + fname);

        // After a successful copy, downloads are logged at info level except for jpg, jpeg, png,
        // gif and bmp, compared case-insensitively. Because indexOf(".") must be above 0, a name
        // with no dot or starting with a dot is not logged; "a.tar.gz" gives the suffix "gz".
        if (fname != null && fname.indexOf(".") > 0) {

            String suffix = fname.substring(fname.lastIndexOf(".") + 1);

            if (!suffix.equalsIgnoreCase("jpg")
                    && !suffix.equalsIgnoreCase("jpeg")
                    && !suffix.equalsIgnoreCase("png")
                    && !suffix.equalsIgnoreCase("gif")
                    && !suffix.equalsIgnoreCase("bmp")) {

                if (userid == null) {
                    userid = "Unknown";
                }
                logger.info("(" + userid + ") Download " + fname);
            }
        }
    }

    /**
     * Target of sendRedirectScriptError; forwards the redirected request to the script error page.
     */
    @RequestMapping("/wagbyDownloadError.*")
    public String error(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        return "forward:/system/error_DownloadScript.jsp";
    }

    /**
     * ファイルからモデルユーザスクリプトで異常が返却された場合のエラーページフォワード用メソッド
     * @param request
     * @param response
     * @param msg ファイルスクリプトのエラーメッセージ
     * @throws IOException
     */
    protected void sendRedirectScriptError(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
        // The message goes through the session because a redirect starts a new request and request
        // attributes do not survive it.
        request.getSession().setAttribute(SCRIPTERRORMESSAGE_KEY, msg);
        response.sendRedirect(request.getContextPath() + "/wagbyDownloadError.do");
    }

    /**
     * 異常エラーページフォワード用メソッド
     * @param request
     * @param response
     * @throws IOException
     */
    protected void sendRedirectFileNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // With a context path of "/app" the redirect goes to "/app/fileNotFound.jsp".
        response.sendRedirect(new StringBuilder().append(request.getContextPath()).append("/").append(FILE_NOT_FOUND_URL).toString());
    }
    
    /**
     * モデルユーザスクリプトのファイル妥当性チェック
     * @param request
     * @param response
     * @param user
     * @param fname
     * @param file
     * @param modelId
     * @param pkey
     * @param modelitemName
     * @return
     */
    public String checkFile(HttpServletRequest request, HttpServletResponse response, User user, String fname, File file, String modelId, String pkey, String modelitemName) {
        // Builds the map that the script hook receives: the three identifiers, the display name
        // under "filename" and the File object under "path".
        String clazzName = "DownloadFile";
        String hookPointName = "beforeDownload";
        
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("modelId", modelId);
        param.put("pkey", pkey);
        param.put("modelitemName", modelitemName);
        param.put("filename", fname);
        param.put("path", file);
        
        // A resource loader for script files is registered only when none is set on this request,
        // so a loader put there earlier is kept.
        if (request.getAttribute(IActionParameter.ScriptFileResourceLoaderRequestName) == null) {
            ServletContext servletContext = request.getServletContext();
            request.setAttribute(IActionParameter.ScriptFileResourceLoaderRequestName, new ServletContextResourceLoader(servletContext));
        }
        
        // Reuses the ActionParameter held by the container bean, creating one and storing it back
        // only when the container returns null.
        ActionParameterContainer pc = applicationContext.getBean("ActionParameterContainer", ActionParameterContainer.class);
        ActionParameter p = pc.get();
        if (p == null) {
            p = JFCUtils.createActionParameter(request, response, user, null, applicationContext);
            pc.set(p);
        }
        
        // Runs the DownloadFile / beforeDownload hook for this model; a null or empty result lets
        // the download continue.
        String msg = new ScriptCodeRunner(modelId).processWithRootScript(clazzName, hookPointName, param, p);
        
        if (msg != null && msg.length() > 0) {
            logger.info("Correspond download file check. filename:" + fname + " path:"+file.getAbsolutePath() +
                    " msg:"+msg + " modelId:" + modelId + " pkey:"+pkey);
        }

        return msg;
    }

    
    /**
     * 現在日時をHTTP日付形式に変換するメソッド
     * @return 現在日時のHTTP形式の文字列を返します。
     */
    private String getHTTPDate() {
        // Produces the HTTP date form: day name, day, month abbreviation, year, time and "GMT", in
        // US English. A new formatter is created on each call, so no SimpleDateFormat instance is
        // shared between requests.
        SimpleDateFormat formatter = new SimpleDateFormat(
        "E, dd MMM yyyy HH:mm:ss zzz",
        Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date());

    }
}
