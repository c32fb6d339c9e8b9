/*
 * Serves the admin-only analytics page at /analyticsLog.do, which charts how often a chosen log
 * code appears in the system log. perform0 resolves the date range, log code, range mode and chart
 * theme from request parameters with fallbacks and puts them on the request for the view. It then
 * locates the log file and hands it to a per-month or per-day counting service. The counts and
 * their axis labels go on the request as JSON strings, and the view is reached through
 * getInputForward.
 */
package jp.dravovio.jfc.controller;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.JFCAppPermission;
import jp.dravovio.jfc.JFCUtils;
import jp.dravovio.jfc.LogCode;
import jp.dravovio.jfc.LogCodeManager;
import jp.dravovio.jfc.PankuzuNode;
import jp.dravovio.jfc.app.LogonCountPerDayService;
import jp.dravovio.jfc.app.LogonCountPerMonthService;
import jp.dravovio.jfc.model.systemlog.SystemlogManager;
import jp.dravovio.util.DateTimeUtil;
import jp.dravovio.util.ExcelFunction;

import net.arnx.jsonic.JSON;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class AnalyticsLogController extends BaseController{
	public static final String FromDateName = "_from_day";
	public static final String ToDateName = "_to_day";
	public static final String LogDataName = "logdata";
	public static final String LogDataLabel = "logdatalabels";
	/**
	 * The first entry, "Month", is the range used when the request names none.
	 */
	public static final String[] analyticsRange = { "Month", "24Hour" };
	/**
	 * Log codes offered for selection; the first one is the default.
	 */
	public static final String[] logCodePattern = { "JFC-00001", "JFC-00019", "JFC-00023", "JFC-00033", "JFC-00043" };
    private static final Logger logger = Logger.getLogger(AnalyticsLogController.class);
	
	@Override
	@RequestMapping(value = "/analyticsLog.do")
	public String execute(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		return super.execute(request, response);
	}

	@Override
	public String getScreenType() {
		return "system";
	}

	@Override
	public String getDescriptionResourceKey(final ActionParameter p) {
		return "__jfc_common.title.analyticsLog";
	}

	@Override
	public PankuzuNode getPankuzuNode(ActionParameter p) {
		return new PankuzuNode(getDescription(p), "analyticsLog");
	}
	
	@Override
	public Permission getPermission(){
		return new JFCAppPermission("admin", "all");
	}

	/**
	 * Encoding the counting services use to read the log file; subclasses can override it.
	 */
	protected String getEncoding(){
		return SystemlogManager.DEFAULT_ENCODING;
	}

	
	@Override
	public String perform0(final ActionParameter p) throws IOException, ServletException {
		// The start date comes from the from_day parameter. If that is blank or parses to null,
		// the value kept in appMap under this status's key is used, and failing that, the first
		// day of the current month.
		Date from_day = null;
		String _from_day = p.request.getParameter("from_day");
		if(StringUtils.isNotBlank(_from_day)){
			from_day = DateTimeUtil.getDateWithFormat(_from_day);
		}
		if(from_day == null){
			from_day = (Date)p.appMap.get(getStatus() + FromDateName);
			if(from_day == null){
				//月の初日
				from_day = DateTimeUtil.getUtilDate(ExcelFunction.BOMONTH(new Date()));
			}
		}
		// Storing it back lets later requests without a from_day parameter keep the same start
		// date.
		p.appMap.put(getStatus() + FromDateName, from_day);
		p.request.setAttribute(FromDateName, from_day);

		Date to_day = null;
		String _to_day = p.request.getParameter("to_day");
		if(StringUtils.isNotBlank(_to_day)){
			to_day = DateTimeUtil.getDateWithFormat(_to_day);
		}
		// Same fallback chain as the start date, ending at the last day of the current month.
		if(to_day == null){
			to_day = (Date)p.appMap.get(getStatus() + ToDateName);
			if(to_day == null){
				to_day = DateTimeUtil.getUtilDate(ExcelFunction.EOMONTH(new Date()));
			}
		}
		p.appMap.put(getStatus() + ToDateName, to_day);
		p.request.setAttribute(ToDateName, to_day);
		
		String _logcode_selected = p.request.getParameter("logcode");
		if(StringUtils.isBlank(_logcode_selected)){
			_logcode_selected = logCodePattern[0];
		}
		p.request.setAttribute("_logcode_patterns", logCodePattern);
		p.request.setAttribute("_logcode_selected", _logcode_selected);

		String _analytics_range_selected = p.request.getParameter("analyticsRange");
		if(StringUtils.isBlank(_analytics_range_selected)){
			_analytics_range_selected = analyticsRange[0];
		}
		p.request.setAttribute("_analytics_range", analyticsRange);
		p.request.setAttribute("_analytics_range_selected", _analytics_range_selected);

		String _dojo_theme_selected = p.request.getParameter("dojo_theme");
		if(StringUtils.isBlank(_dojo_theme_selected)){
			// The default theme is the second column of the first row of
			// DojoUtils.dojox_charting_theme.
			_dojo_theme_selected = DojoUtils.dojox_charting_theme[0][1];
		}
		p.request.setAttribute("_dojo_themes", DojoUtils.dojox_charting_theme);
		p.request.setAttribute("_dojo_theme_selected", _dojo_theme_selected);

		String appHomePath = JFCUtils.createAppHomePath(p.request.getServletContext());
        // The log path is the file of the root logger's appender named "F", or logs/system.log
        // when no such appender exists. An appender named "F" that is not a FileAppender makes
        // this cast throw ClassCastException. A relative path is resolved under the application
        // home directory.
        FileAppender appender = (FileAppender) Logger.getRootLogger().getAppender("F");
        String filename = (appender != null)? appender.getFile(): "logs" + File.separator + "system.log";
        if(!new File(filename).isAbsolute()){
            filename = appHomePath + File.separator + filename;
        }

		// "Month" labels the chart with one M/d entry per day from from_day to to_day, and
		// "24Hour" with the hours 0 to 23. Any other range value sets neither chart attribute but
		// still forwards to the input view.
		if("Month".equals(_analytics_range_selected)){
			LogonCountPerMonthService service = new LogonCountPerMonthService();
			int[] countByMonth = service.process(from_day, to_day, _logcode_selected, filename, getEncoding());
			p.request.setAttribute(LogDataName, JSON.encode(countByMonth));
			
			List<String> label = daysBetween(from_day, to_day);
			p.request.setAttribute(LogDataLabel, JSON.encode(label));

			// Records JFC00601 with the user, the localized label of the selected log code and the
			// range mode.
			logger.log(LogCodeManager.getPriority(LogCode.JFC00601), LogCodeManager.getMessage(LogCode.JFC00601, p.user, 
					JFCUtils.getRValue("__jfc_common.label.analyticsLog." + _logcode_selected, p.locale),_analytics_range_selected));
		}else if("24Hour".equals(_analytics_range_selected)){
			LogonCountPerDayService service = new LogonCountPerDayService();
			int[] countByHour = service.process(from_day, to_day, _logcode_selected, filename, getEncoding());
			p.request.setAttribute(LogDataName, JSON.encode(countByHour));
			
			p.request.setAttribute(LogDataLabel, JSON.encode(hours24()));
			logger.log(LogCodeManager.getPriority(LogCode.JFC00601), LogCodeManager.getMessage(LogCode.JFC00601, p.user, 
					JFCUtils.getRValue("__jfc_common.label.analyticsLog." + _logcode_selected, p.locale),_analytics_range_selected));
		}
				
		return getInputForward(p);
	}
	
	private static DateTimeFormatter DTF = DateTimeFormatter.ofPattern("M/d");
	
	/**
	 * Both dates are reduced to calendar days in the system default zone, so times of day are
	 * ignored. Equal days give one label, and days three apart give four.
	 */
	private List<String> daysBetween(Date from, Date to){
		LocalDate fromDate = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate toDate = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		
		//no of days between start and end date
		long numDays = ChronoUnit.DAYS.between(fromDate, toDate) + 1;
		
		// If to is before from, the list is empty, as the counts of LogonCountPerMonthService are.
		return IntStream.iterate(0, i -> i + 1).limit(Math.max(numDays, 0))
				.mapToObj(i -> fromDate.plusDays(i))
				.map(dateObj -> DTF.format(dateObj))
				.collect(Collectors.toList());
	}

	/**
	 * Labels "0" through "23", one per hour of the day.
	 */
	private List<String> hours24(){
		List<String> values = new ArrayList<String>();
		for(int i=0;i<24;i++){
			values.add(String.valueOf(i));
		}
		
		return values;
	}
}
