package jp.dravovio.csv2xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XLSParser implements SheetReader {
	private static final Logger logger = Logger.getLogger(XLSParser.class);
	// default formats
    private static final String DefaultNumberFormatStr = "##0.###";
    private static final String DefaultDateFormatStr = "yyyy-MM-dd HH:mm:ss";
	private NumberFormat DefaultNumberFormat;
	private DateFormat DefaultDateFormat;
    private HashMap<String, Format> formatmap = new HashMap<String, Format>();

    private CSVContentHandler handler;

	public XLSParser() {
		// preset format
	    formatmap.put("m/d/yy", new SimpleDateFormat("M/d/yy"));
	    // Keys are the format strings as POI returns them; the built-in ones come from POI's
	    // table without backslash escapes. Excel 'm' means month, so it maps to Java 'M',
	    // because Java 'm' means minutes. A plain "h" maps to 24-hour "H", and "h" is kept only
	    // where AM/PM is present.
	    formatmap.put("d-mmm-yy", new SimpleDateFormat("d-MMM-yy"));
	    formatmap.put("d-mmm", new SimpleDateFormat("d-MMM"));
	    formatmap.put("mmm-yy", new SimpleDateFormat("MMM-yy"));
	    formatmap.put("h:mm AM/PM", new SimpleDateFormat("h:mm a"));
	    formatmap.put("h:mm:ss AM/PM", new SimpleDateFormat("h:mm:ss a"));
	    formatmap.put("h:mm", new SimpleDateFormat("H:mm"));
	    formatmap.put("h:mm:ss", new SimpleDateFormat("H:mm:ss"));
	    formatmap.put("m/d/yy h:mm", new SimpleDateFormat("M/d/yy H:mm"));
	    formatmap.put("mm:ss", new SimpleDateFormat("mm:ss"));
	    formatmap.put("mm:ss.0", new SimpleDateFormat("mm:ss.S"));
	    // Text formats are MessageFormat, so getNumberFormat never returns them for numeric cells.
	    // Only getStringFormat uses them.
	    formatmap.put("@", new MessageFormat("{0}"));
	    formatmap.put("text", new MessageFormat("{0}"));
	    // Japanese original format
	    formatmap.put("yyyymmdd", new SimpleDateFormat("yyyyMMdd"));
	    formatmap.put("yyyy\\-mm\\-dd", new SimpleDateFormat("yyyy-MM-dd"));
	    formatmap.put("yyyy/m/d;@", new SimpleDateFormat("yyyy/MM/dd"));

	    // initialize default format
	    DefaultNumberFormat = new DecimalFormat(DefaultNumberFormatStr);
	    DefaultDateFormat = new SimpleDateFormat(DefaultDateFormatStr);
	}
	
	public NumberFormat getDefaultNumberFormat() {
		return DefaultNumberFormat;
	}

	public DateFormat getDefaultDateFormat() {
		return DefaultDateFormat;
	}
	
	@Override
	public void setCSVContentHandler(CSVContentHandler handler) {
		this.handler = handler;
	}

	@Override
	public CSVContentHandler getCSVContentHandler() {
		if (handler == null) {
			handler = new DefaultCSVHandler();
		}
		return handler;
	}

	@Override
	public void parse(File src) throws IOException {
		FileInputStream istream = new FileInputStream(src);
		try {
			parse(istream, src.toString());
		} finally {
			if (istream != null) {
				istream.close();
			}
		}
	}

	public void parse(InputStream istream, String filename) throws IOException {
		Workbook wb = WorkbookFactory.create(istream);

		// When no handler has been set, a DefaultCSVHandler is created here, as in
		// getCSVContentHandler.
		if (handler == null) {
			handler = new DefaultCSVHandler();
		}

		handler.beginCSV(filename);
        // One DataFormat serves every sheet, because format indexes belong to the workbook.
        DataFormat dataformat = wb.createDataFormat();
		int sheetnum = wb.getNumberOfSheets();
		for (int sheetcnt = 0; sheetcnt < sheetnum; sheetcnt++) {
			Sheet sheet = wb.getSheetAt(sheetcnt);
			if (sheet == null) {
                logger.warn("nothing sheet, sheet number " + (sheetcnt + 1));
				continue;
			}
			String sheetname = wb.getSheetName(sheetcnt);
			// Sheet, row and column numbers sent to the handler are 1-based. A missing sheet
			// produces no begin or end events.
			handler.beginSheet(sheetcnt + 1, sheetname);
			parse(sheet, dataformat);
			handler.endSheet(sheetcnt + 1, sheetname);
		}
		handler.endCSV(filename);
	}

    private void parse(Sheet sheet, DataFormat dataformat) throws IOException {
        int rowcnt = 0;
        int colcnt = 0;

        int firstrow = sheet.getFirstRowNum();
        int lastrow = sheet.getLastRowNum();
        for (int i = firstrow; i <= lastrow; i++) {
            Row row = sheet.getRow(i);
	    	if (row == null) {
	    		continue;
	    	}
            // The number comes from the row itself, not from the loop count, because empty rows
            // are skipped and the numbering must still match the sheet.
            rowcnt = row.getRowNum() + 1;
            handler.beginRow(rowcnt);
	        short firstcell = row.getFirstCellNum();
	        short lastcell = row.getLastCellNum();
	        // getLastCellNum is one past the last cell index, so it is not visited; a row without
	        // cells gives -1 for both and is not visited at all. Gaps between cells find no cell
	        // and are skipped below. Columns are reported only for cells that exist, so the
	        // handler can see gaps in the column numbers.
	        for (int j = firstcell; j < lastcell; j++) {
	            Cell cell = row.getCell(j);
	            if (cell == null) {
	            	continue;
	            }

	            CellType celltype = cell.getCellType();
	            colcnt = cell.getColumnIndex() + 1;
	            String s = getValue(dataformat, cell, rowcnt, colcnt, celltype);
		    	handler.beginColumn(colcnt);
	            if (s != null) {
			    	handler.characters(s.toCharArray(), 0, s.length());
	            }
		    	handler.endColumn(colcnt);
				// next cell
	        }
            handler.endRow(rowcnt);
	        // next row
        }
    }
    
    protected String getValue(DataFormat dataformat, Cell cell, int rowcnt, int colcnt, CellType celltype) {
    	String s = null;
        switch (celltype) {
        case NUMERIC: {
            Format format = getNumberFormat(dataformat, cell, rowcnt, colcnt);
	        s = formatNumber(format, cell);
	        break;
	    }
        case STRING: {
            Format format = getStringFormat(dataformat, cell, rowcnt, colcnt);
	        s = formatString(format, cell, rowcnt, colcnt);
	        break;
	    }
	    case FORMULA: {
	    	// A formula is rendered from its cached result, and the formula is never evaluated.
	    	// The cached result type is never FORMULA, so this recurses only once.
	    	CellType resulttype = cell.getCachedFormulaResultType();
	    	// recursive
	        assert resulttype != CellType.FORMULA;
            s = getValue(dataformat, cell, rowcnt, colcnt, resulttype);
            break;
        }
	    case BLANK: {
	        // Blank cells still produce begin and end column events with empty text.
	        s = "";
	        break;
	    }
        case BOOLEAN: {
            boolean b = cell.getBooleanCellValue();
            s = Boolean.toString(b);
            break;
        }
        case ERROR: {
            byte bt = cell.getErrorCellValue();
	        s = "ERROR " + Byte.toString(bt);
	        logger.warn("Find error cell type " + bt + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
	        break;
        }
        default:
	        logger.warn("Unknown cell type " + celltype + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
        }
        return s;
    }
    
    // Numericの場合、セルの書式に合うフォーマットを返す
    //	●フォーマットコードで定義される代表的な値：
    //		0	数字の1桁
    //		#	数字のプレースホルダ(有効桁以下の0の表示をしない)
    //		.	小数点記号
    //		%	パーセンテージ(元の式が，100倍されていること以外は数字と同じ）
    //		"_"	下線で示された文字と同じ幅の空白を挿入
    //		"\"	となりに置かれた1文字をそのまま表示
    //		E+	指数表記
    protected Format getNumberFormat(DataFormat dataformat, Cell cell, int rowcnt, int colcnt) {
        CellStyle cellstyle = cell.getCellStyle();
        short dataformatnum = cellstyle.getDataFormat();
        String dataformatstr;
        try {
	        dataformatstr = dataformat.getFormat(dataformatnum);
        } catch (Exception e) {
        	logger.warn("failed getFormat. use DefaultDateFormat." +
        			" row:" + rowcnt + " col:" + colcnt + " formatnum:" + dataformatnum,
        			e);
			return DefaultDateFormat;
        }
        boolean isDateFormat = DateUtil.isCellDateFormatted(cell);
        
        // Format index 0 is Excel's built-in General format, so it goes straight to the defaults.
        if (dataformatnum == 0) {
        	if (isDateFormat) {
        		// use Excel standard date format
        		return DefaultDateFormat;
        	}
        	// use Excel standard number format
        	return DefaultNumberFormat;
        } else {
        	Format format;
        	// find user define format
        	format = formatmap.get(dataformatstr);
        	if (format != null) {
        		// A hit whose type does not fit a numeric cell, such as "@", falls back to the
        		// default date or number format. Which one depends on whether POI sees the style
        		// as a date.
        		if (format instanceof DateFormat || format instanceof NumberFormat) {
        			return format;
        		}
        		// find format, but not match cell type
        		if (isDateFormat) {
        			if (logger.isDebugEnabled()) {
        				logger.debug("Format is not EXCEL Date Format. format.num=" + dataformatnum + " format.str=" + dataformatstr + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
        			}
        			return DefaultDateFormat;
        		} else {
        			if (logger.isDebugEnabled()) {
        				logger.debug("Format is not EXCEL Number Format. format.num=" + dataformatnum + " format.str=" + dataformatstr + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
        			}
	        		return DefaultNumberFormat;
        		}
        	}

        	// find unknown format
        	if (isDateFormat) {
        		// use Excel standard date format
    			if (logger.isDebugEnabled()) {
    				logger.debug("Unknown EXCEL Date Format. format.num=" + dataformatnum + " format.str=" + dataformatstr + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
    			}
        		return DefaultDateFormat;
        	}

    		// try to analyse Excel Number Format
        	if (dataformatstr != null) {
        		format = getDecimalFormat(dataformatstr);
        		if (format != null) {
        			return format;
        		}
        	}
			if (logger.isDebugEnabled()) {
				logger.debug("Unknown EXCEL Number Format. format.num=" + dataformatnum + " format.str=" + dataformatstr + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
			}
			// use Excel standard number format
        	return DefaultNumberFormat;
        }
    }
    
    // Convert an Excel number format string to a DecimalFormat, or null if it is not supported
    private DecimalFormat getDecimalFormat(String formatstr) {
    	boolean isQuote = false;
    	boolean useSuffix = false;
    	boolean useExponent = false;
    	StringBuffer jformat = new StringBuffer();
    	int len = formatstr.length();
    	for (int i = 0; i < len; i++) {
    		char c = formatstr.charAt(i);
    		if (c == '0' || c == '#' || c == ',' || c == '.' || c == '%') {
				// format character
				jformat.append(c);
			} else if (c == '"') {
				// change escape character and quote
				useSuffix = true;
				// Excel double quotes become DecimalFormat single quotes. For example 0"kg"
				// becomes 0'kg', which prints 12 as "12kg".
				jformat.append('\'');
				isQuote = !isQuote;
    		} else if (isQuote) {
    			// any string between a pair of quotes
				jformat.append(c);
			} else if (c == 'E') {
				useExponent = true;
				// Exponent format
				jformat.append(c);
				// The character after 'E' is the exponent sign and is dropped, since DecimalFormat
				// has no sign there. The rest must be all '0' up to the end of the string. For
				// example "0.00E+00" becomes "0.00E00", and "0.0E+0x" gives null. The break ends
				// the outer loop because the whole string has been read.
				if (++i < len) {
					// skip the sign of Exponent format, e.g. "E+" "E-"
					c = formatstr.charAt(i);
					i++;
					// copy the following continuous '0'
					// just Exponent format check
					while (i < len) {
						c = formatstr.charAt(i);
						if (c == '0') {
							jformat.append(c);
						} else {
							// illegal Exponent
							return null;
						}
						i++;
					}
					break;
				} else {
					// illegal Exponent format
					return null;
				}
    		} else if (c == '\\') {
    			// escape string
    			useSuffix = true;
    			// Only an escaped space is accepted, and it is copied without the backslash. For
    			// example "0\ " becomes "0 ". Any other escaped character makes the whole format
    			// unsupported.
    			if (++i < len) {
    				c = formatstr.charAt(i);
    				if (c == ' ') {
    					// reduce escape character
    					jformat.append(c);
    				} else {
    					// not support other escaped string
    					return null;
    				}
    			} else {
            		// illegal escape character
            		return null;
    			}
    		} else if (c == '_') {
    			// replace the next character with a space
    			useSuffix = true;
    			// '_' reserves the width of the next character, which is approximated by one
    			// space. For example "0_)" becomes "0 ". A trailing '_' with nothing after it adds
    			// nothing.
    			if (++i < len) {
					jformat.append(' ');
    			}
    		} else {
    			// not support expression word
        		return null;
    		}
    	}
    	
    	// A quoted, escaped or '_' suffix cannot be combined with an exponent pattern here, so
    	// such formats fall back to the default number format.
    	if (useSuffix && useExponent) {
			if (logger.isDebugEnabled()) {
				logger.debug("can't use suffix and exponent at same time. src=" + formatstr + " dst=" + jformat);
			}
    		return null;
    	}

    	try {
    		if (logger.isDebugEnabled()) {
    			logger.debug("convert format src=" + formatstr + " dst=" + jformat);
    		}
    		return new DecimalFormat(jformat.toString());
    	} catch (Exception e) {
    		logger.warn("Illegal convert format src=" + formatstr + " dst=" + jformat, e);
    		return null;
    	}
    }
    
	protected String formatNumber(Format format, Cell cell) {
		String s = null;
		if (format != null) {
			if (format instanceof NumberFormat) {
	            double d = cell.getNumericCellValue();
	            s = ((NumberFormat)format).format(d);
			} else if (format instanceof DateFormat) {
	            Date date = cell.getDateCellValue();
	            s = ((DateFormat)format).format(date);
			} else {
				logger.error("ignore format class " + format.getClass().getName() + " " + format);
			}
		}
		// The default number format is used when no format was found or its class was not applied.
		// A numeric cell therefore always yields text and never null.
		if (s == null) {
            double d = cell.getNumericCellValue();
            s = DefaultNumberFormat.format(d);
		}
		return s;
	}

	// Find the MessageFormat for a string cell, or null to keep the text as is.
    // Excel: "@" <=> {0}
    private MessageFormat getStringFormat(DataFormat dataformat, Cell cell, int rowcnt, int colcnt) {
        CellStyle cellstyle = cell.getCellStyle();
        short dataformatnum = cellstyle.getDataFormat();
        String dataformatstr = dataformat.getFormat(dataformatnum);

        // General-format strings are kept exactly as stored.
        if (dataformatnum == 0) {
            return null;
        } else {
            Format obj = formatmap.get(dataformatstr);
            if (obj != null) {
    			if (obj instanceof MessageFormat) {
    				return (MessageFormat)obj;
    			}
    			// find format, but not match cell type
    			if (logger.isDebugEnabled()) {
    				logger.debug("Format is not EXCEL String Format. format.num=" + dataformatnum + " format.str=" + dataformatstr + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
    			}

                return null;
            }
        	if (dataformatstr != null) {
        		MessageFormat format = getMessageFormat(dataformatstr);
        		if (format != null) {
        			return format;
        		}
        	}
			if (logger.isDebugEnabled()) {
				logger.debug("Unknown EXCEL String Format. format.num=" + dataformatnum + " format.str=" + dataformatstr  + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
			}
            return null;
        }
    }

    // Convert an Excel text format string to a MessageFormat, or null if it is not supported
    private MessageFormat getMessageFormat(String formatstr) {
    	boolean isQuote = false;
    	StringBuffer jformat = new StringBuffer();
    	int len = formatstr.length();
    	for (int i = 0; i < len; i++) {
    		char c = formatstr.charAt(i);
			if (c == '"') {
    			// Quoted Excel text becomes MessageFormat quoted text, and '@' becomes the
    			// argument. For example "Qty: "@ becomes 'Qty: '{0}.
    			jformat.append('\'');
				isQuote = !isQuote;
    		} else if (isQuote) {
    			// string between a pair of quotes
				jformat.append(c);
    		} else if (c == '@') {
    			// string place
				jformat.append("{0}");
    		} else if (c == '\\') {
    			// escape string
    			if (++i < len) {
    				c = formatstr.charAt(i);
    				if (c == ' ') {
    					// reduce escape character
    					jformat.append(c);
    				} else {
    					// not support other escaped string
    					return null;
    				}
    			} else {
            		// illegal escape character
            		return null;
    			}
    		} else {
    			// not support expression word
        		return null;
    		}
    	}
		try {
    		if (logger.isDebugEnabled()) {
    			logger.debug("convert format src=" + formatstr + " dst=" + jformat);
    		}
			return new MessageFormat(jformat.toString());
		} catch (Exception e) {
			logger.warn("Illegal convert format src=" + formatstr + " dst=" + jformat, e);
			return null;
		}
    }

	private String formatString(Format format, Cell cell, int rowcnt, int colcnt) {
		String src = cell.getStringCellValue();
		String dst = src;
		if (format != null) {
			if (format instanceof MessageFormat) {
				dst = ((MessageFormat)format).format(new Object[]{src});
			} else {
				logger.error("ignore format class " + format.getClass().getName() + " " + format + " in " + CSV2XML.getRowColStr(rowcnt, colcnt));
			}
		}
		return dst;
	}
}
