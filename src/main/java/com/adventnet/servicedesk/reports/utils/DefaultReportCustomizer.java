/*
 * Builds Java expression source text for report cells and supplies fixed layout values for the
 * cells. The format methods do not format data themselves: each wraps the given expression string
 * in text that falls back on null, cleans markup or calls a fully qualified formatter class. The
 * remaining methods return constant colours, paddings and a border value. The one exception is
 * getWidth, which looks up a per-column width in ReportUtil.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

public class DefaultReportCustomizer 
{
    private ResultSetMetaData metaData = null;
    /**
     * Fixed second precision argument written into every DoubleFormat call built by
     * getDoubleFormatString.
     */
    private static final int MIN_PRECISION = 2;
    
    public static int getMinPrecision()
    {
        return MIN_PRECISION;
    }
    
    /**
     * Protected, so only subclasses and this package can set it; getResultSetMetaData returns null
     * until then.
     */
    protected void setResultSetMetaData(ResultSetMetaData metaData) throws Exception
    {
        this.metaData = metaData;
    }
    
    public ResultSetMetaData getResultSetMetaData() throws Exception
    {
        return this.metaData;
    }
    
    /**
     * Unlike the other cell formatters, this one hands expression building to ReportUtil's
     * time-zone based helper.
     */
    public String formatDateCell(String value, String defaultNullValue, String dateFormat, int columnIndex) throws Exception
    {
        return ReportUtil.getInstance().getExpressionTextTimeZoneBased(value, defaultNullValue, dateFormat);
    }
    
    /**
     * For value "x" this returns "x == null ? new Integer(0) : x".
     */
    public String formatIntegerCell(String value, int columnIndex) throws Exception
    {
        return value+ " == null ? new Integer(0) : " +value;
    }
    
    /**
     * For "x" this gives "x == null ? \"0\" : (x.toString() + \"\")", so a null cell shows the
     * string 0.
     */
    public String formatBigDecimalCell(String value, int columnIndex) throws Exception
    {
        return value+" == null ? \"0\" : ("+value+".toString() + \"\")";
    }
    public String formatLongCell(String value, int columnIndex) throws Exception
    {
        return value+" == null ? \"0\" : "+value+".toString()";
    }
    /**
     * Null or blank values become the example literal. Otherwise the text drops style blocks, mso
     * conditional comments and escaped comments, turns &quot; into a quote and removes &nbsp;.
     * Other tags are kept, unlike in formatTextCell.
     */
    public String formatStringCell(String value, String example, int columnIndex) throws Exception
    {
        return value+" == null || "+value+".trim().equals(\"\") ? \""+example+"\" : "+value+".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \").replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\")";
    }
    /**
     * This overload does not call toString and falls back to the example text rather than "0".
     */
    public String formatLongCell(String value, String example)
    {
        return value+" == null ? \""+example+"\" : "+value;
    }
    public String formatMemoryCell(String value, String example)
    {
        // A null value shows the example followed by " b". Otherwise the value's longValue() goes
        // to ReportUtil.convert, so the expression must have that method.
        return value+" == null ? \""+example+"\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+value+".longValue())";
    }
    /**
     * With a column index this emits a call to DoubleFormat.format; the one-argument overload
     * emits formatD.
     */
    public static String formatDoubleCell(String value, int columnIndex) throws Exception
    {
        return getDoubleFormatString("format", value);
    }
    
    public static String formatDoubleCell(String value) throws Exception
    {
        return getDoubleFormatString("formatD", value);
    }
    
    /**
     * The decimal count is read from ServiceDeskUtil on each call. For "format", "x" and 3 allowed
     * decimals the result is "com.adventnet.servicedesk.reports.utils.DoubleFormat.format(x,3,
     * 2)".
     */
    private static String getDoubleFormatString(String methodName, String columnValue) throws Exception
    {
        return "com.adventnet.servicedesk.reports.utils.DoubleFormat."+methodName+"("+columnValue+","+ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed()+", "+MIN_PRECISION+")";
    }
        
    public String formatTimeCell(String value, int columnIndex) throws Exception
    {
        return "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+value+")";
    }
    
    public String formatOtherCell(String value, String example, int columnIndex) throws Exception
    {
        return value+" == null ?\""+example+"\"  : "+value+".toString()";
    }
    
    public String formatBooleanCell(String value, int columnIndex) throws Exception
    {
        // Returns the expression unchanged, with no null fallback.
        return value;
    }

    /**
     * Compared with formatStringCell, this also turns div tags into spaces, strips every remaining
     * tag and decodes &gt;, &lt; and &amp;.
     */
    public String formatTextCell(String value, String example, int columnIndex) throws Exception
    {
        // Order matters. "<br />" becomes a newline before the generic tag strip would delete it.
        // Tags are stripped before entities are decoded, so decoded "&lt;b&gt;" stays as text.
        // "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;", not "<".
        return value+" == null || "+value+".trim().equals(\"\") ? \""+example+"\" : "+value+".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"<div>\", \" \").replaceAll(\"<br />\", \"\\n\").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\").replaceAll(\"&gt;\",\">\").replaceAll(\"&lt;\",\"<\").replaceAll(\"&amp;\",\"&\")";
    }
    
    /**
     * A non-null custom width for columnId replaces the default: with a default of 100, a stored
     * 150 yields 150, and no entry yields 100.
     */
    public int getWidth(String columnId,int defaultColumnWidth) throws Exception
    {
        int width = defaultColumnWidth;
        Integer customWidth = ReportUtil.getInstance().getCustomSQLColumnWidth(columnId);
        if(customWidth!=null)
        {
            width = customWidth.intValue();
        }
        return width;
    }
    
    public Color getCellBackgroundColor() throws Exception
    {
        return new Color(238,238,238);
    }
    public Color getColumnBackgroundColor() throws Exception
    {
        return new Color(213,222,238);
    }
    public int getTopPadding() throws Exception
    {
        return 2;
    }
    public int getBottomPadding() throws Exception
    {
        return 2;
    }
    public int getLeftPadding() throws Exception
    {
        return 2;
    }
    public int getRightPadding() throws Exception
    {
        return 2;
    }
    /**
     * Returns 0 as the border value; the border colour getters below supply per-side colours.
     */
    public byte getCellBorder() throws Exception
    {
        return 0;
    }
    public Color getCellRightBorderColor() throws Exception
    {
        return new Color(255,255,255);
    }
    public Color getCellLeftBorderColor() throws Exception
    {
        return new Color(255,255,255);
    }
    public Color getCellTopBorderColor() throws Exception
    {
        return new Color(255,255,255);
    }
    /**
     * The bottom edge uses the same gray as the cell background, while the other three sides are
     * white.
     */
    public Color getCellBottomBorderColor() throws Exception
    {
         return new Color(238,238,238);
    }
    
}
