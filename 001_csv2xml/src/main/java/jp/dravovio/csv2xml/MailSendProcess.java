/*
 * Sends one mail per process call through a named MailSend configuration. The constructor reads
 * the name, addresses, SMTP host and retry settings, and requires the name and the destination
 * address. process adds the name and the resolved addresses to the caller's parameter map, and
 * that map goes to the send call. Blank hosts or destinations end the step quietly with true. A
 * failed send is retried after a wait up to retry_cnt times, then reported as IOException.
 */
package jp.dravovio.csv2xml;

import java.io.IOException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import jp.dravovio.util.MailSend;
import jp.dravovio.util.MessageResourceManager;
import jp.dravovio.util.ReplaceProcessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MailSendProcess implements Process {
  private static final boolean debug = false;

  protected static Logger logger = Logger.getLogger(MailSendProcess.class);

  public static final String RES_NO_NAME_OF_MAILSEND = "NO_NAME_OF_MAILSEND";
  private static String msgNoNameOfMailsend;
  {
    msgNoNameOfMailsend = MessageResourceManager.getMessageForCode(MailSendProcess.class, RES_NO_NAME_OF_MAILSEND);
  }
  
  public static final String RES_NO_DIST_ADDRESS = "NO_DIST_ADDRESS";
  private static String msgNoDistAddress;
  {
    msgNoDistAddress = MessageResourceManager.getMessageForCode(MailSendProcess.class, RES_NO_DIST_ADDRESS);
  }

  private String MailSendName;
  private String ToEMailAddress;
  private String FromEMailAddress;
  private String SMTPHostname;
  /**
   * retry_cnt counts retries after the first attempt, and retry_wait is in seconds.
   */
  private long retry_cnt = 10;
  private long retry_wait = 60;

  public MailSendProcess (Element elem) throws IllegalStateException
  {
    loadConfig (elem);
    if(MailSendName == null)
      throw new IllegalStateException(msgNoNameOfMailsend);
    if(ToEMailAddress == null)
      throw new IllegalStateException(msgNoDistAddress);
  }

  private void loadConfig (Element elem) throws IllegalStateException
  {
    String s;
    
    s = elem.getAttribute("name");
    if(!s.equals("")){
      MailSendName = s;
    }
    
    s = elem.getAttribute("toaddress");
    if(!s.equals("")){
      ToEMailAddress = s;
    }
    
    s = elem.getAttribute("fromaddress");
    if(!s.equals("")){
      FromEMailAddress = s;
    }
    
    s = elem.getAttribute("retrycnt");
    if(!s.equals("")){
      try{
        // A non-numeric value is logged and the default is kept, so the constructor does not fail.
        retry_cnt = Long.parseLong( s );
      }catch(NumberFormatException e){
        logger.error( "retrycnt属性の数値が不正です。" );
      }
    }
    
    s = elem.getAttribute("retrywait");
    if(!s.equals("")){
      try{
        retry_wait = Long.parseLong( s );
      }catch(NumberFormatException e){
        logger.error( "retrywait属性の数値が不正です。" );
      }
    }

    s = elem.getAttribute("smtpHostname");
    if(!s.equals("")){
      SMTPHostname = s;
    }
  }

  public boolean process (Map params) throws IOException
  {
		// The caller's map is modified, so the added keys remain visible to it after the call.
		params.put( "%mailsendname;", MailSendName );

    MailSend mailsend;
    try{
      // Both a lookup that throws and a lookup that returns null become IOException.
      mailsend = MailSend.getInstance( MailSendName );
    }catch(Exception e){
      String msg = "MailSendName " + MailSendName + " の取得に失敗しました。";
      if(e.getLocalizedMessage() != null) msg += "\n" + e.getLocalizedMessage();
      throw new IOException(msg);
    }
    if(mailsend == null){
      String msg = "MailSendName " + MailSendName + " は存在しません。";
      throw new IOException(msg);
    }

    String hostname = null;
    // Host precedence: first the substituted attribute, then, if that is null or blank, the
    // MailSend's own host. If both are missing, the send is skipped and true is returned.
    if(SMTPHostname != null) hostname = ReplaceProcessor.replaceString(SMTPHostname, params);
    // 指定されたホスト名が空の場合、MailSendの値を設定する
    if( hostname == null || "".equals(hostname.trim()) ) hostname = mailsend.getSMTPHostname();
    if( hostname == null ) {
    	logger.debug("メールサーバのホスト名が設定されてないため、送信を中止します。");
    	return true;
    }

    String toaddress = null;
    // A destination that is blank after substitution skips the send rather than failing.
    if(ToEMailAddress != null) {
    	toaddress = ReplaceProcessor.replaceString(ToEMailAddress, params);
    	if( toaddress == null || "".equals( toaddress.trim() ) ) {
      	logger.debug("送信先のE-Mailアドレスが「から」のため、送信を中止します。");
    		return true;
    	}
    }
    InternetAddress[]  toaddr;
    try{
      toaddr = mailsend.getToAddress(toaddress);
    }catch(MessagingException e){
      throw new IOException(e.getMessage());
    }
		// InternetAddress.toString joins the parsed addresses into one comma-separated string.
		if(toaddress!=null) params.put( "%toaddress;",
			InternetAddress.toString(toaddr) );
    
    String fromaddress = null;
    // Without a fromaddress attribute, null is passed and getFromAddress chooses the sender.
    if(FromEMailAddress != null) fromaddress = ReplaceProcessor.replaceString(FromEMailAddress, params);
    InternetAddress fromaddr;
    try{
      fromaddr = mailsend.getFromAddress(fromaddress);
    }catch(MessagingException e){
      throw new IOException(e.getMessage());
    }
		// When getFromAddress returns null, %fromaddress; gets this fixed string instead.
		String s = "\u2212";
		if(fromaddr!=null) s = fromaddr.toString();
    params.put( "%fromaddress;", s );

    // Leaves only by a successful send (break) or by throwing after the last retry
    for(int i=0; ; ){
      try{
        mailsend.mailsend(fromaddr, toaddr, hostname, null, null, params);
        break;
      }catch(MessagingException e){
        String msg = "宛先 " + toaddress + " へのメールの送信に失敗しました。";
        if(e.getLocalizedMessage() != null) msg += "\n" + e.getLocalizedMessage();
        // Example with retry_cnt 2: the first attempt fails, retry 1/2, then retry 2/2, and a
        // third failure throws. That is three attempts in total. A retry_cnt of 0 or less throws
        // after the first failure.
        if(i<retry_cnt){
          i++;
          logger.error(msg);
          logger.info( retry_wait + "秒後に再度送信します。("+i+"/"+retry_cnt+")" );
          // wait requires holding this object's monitor. An interrupt only ends the wait early,
          // and the next attempt follows. A retrywait of 0 retries at once (wait(0) would wait
          // for a notify that never comes).
          synchronized(this){
            try{
              // The wait is in seconds converted to milliseconds, so retrywait 60 waits 60000 ms.
              if(retry_wait > 0) this.wait(retry_wait*1000);
            }catch(InterruptedException ie){
            }
          }
        }else{
          throw new IOException(msg);
        }
      }
    }
    return true;
  }
}
