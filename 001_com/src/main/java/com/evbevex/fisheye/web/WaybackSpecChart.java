/*
 * Holds a chart view's options on top of the base WaybackSpec settings, as a map from Params
 * constants to ParamValue wrappers. Values come from HTTP request parameters (the wb-prefixed
 * names), from a CommandString (the display names) or from setters, and every path goes through
 * setParamValue: it creates the wrapper on first use and removes the entry when given null.
 * getUrlCommandParams, getDisplayString and toCommandString write the base output first, then each
 * stored value in map order. Getters fall back to defaults when a value is unset. Dates are read
 * and written as yyyy-MM-dd through one shared static format.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.bucket.RenamingRules;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class WaybackSpecChart extends WaybackSpec {
    /**
     * Insertion order is kept, so pairs are written in the order values were first set; removing
     * and setting again moves a value to the end. An absent key means unset, and equals compares
     * the key sets.
     */
    private Map<Params, ParamValue> params = new LinkedHashMap<Params, ParamValue>();

    // Default max the items in a pie chart, or number of series in other chart
    public static final int DEFAULT_MAX_ITEMS = 10;

    /**
     * Captured per instance; the constructor applies it to the shared static format.
     */
    private TimeZone tz = TimeZone.getDefault();
    public static final String CHART_DEFAULT = "Area";
    public static final String STACK_DEFAULT = "None";
    public static final String YAXIS_DEFAULT = "Tight";

    /**
     * Dates parse to the start of that day in the format's time zone, and formatting shows only
     * the day, e.g. "2008-03-15".
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public WaybackSpecChart() {
        super();
        // Every new instance resets the zone on the shared format, so the lock is needed here as
        // well as around each format and parse.
        synchronized (dateFormat) {
            dateFormat.setTimeZone(tz);
        }
    }

    /**
     * dateFormat is shared by all threads, so each use holds its lock.
     */
    private static String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Throws ParseException when the text does not begin with a date in the pattern;
     * DateFormat.parse(String) need not consume the whole string.
     */
    private static Date parseDate(String dateStr) throws ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(dateStr);
        }
    }

    /**
     * Each constant pairs the name used in command strings (display) with the request parameter
     * name (wbString) and the wrapper class created to hold its value. Enum order drives the loops
     * in fromRequest, fromCommandString, equals and hashCode.
     */
    public enum Params {
        CHARTTYPE("charttype", "wbtype", ParamValue.class),
        STACKTYPE("stacktype", "wbstack", ParamValue.class),
        YAXISTYPE("yaxistype", "wbyaxis", ParamValue.class),
        DATE1("date1", "wbdate1", DateParam.class),
        DATE2("date2", "wbdate2", DateParam.class),
        RENAME("rename", "wbrename", ParamValue.class),
        MAXITEMS("maxitems", "wbmaxitems", ParamValue.class),
        AUTHORS("author", "wbauthors", StringListParam.class),
        EXTNS("extn", "wbextn", StringListParam.class);


        private final String display;            // Used for command strings
        private final String wbString;
        private final Class type;

        Params(String display, String wbString, Class type) {
            this.display = display;
            this.wbString = wbString;
            this.type = type;
        }

        /**
         * Converts raw text to the value type the wrapper expects. MAXITEMS is tested first
         * because its type is ParamValue, which would otherwise keep the String: "25" becomes
         * Integer 25 and "abc" becomes null. A null result makes setParamValue remove the entry. A
         * list type wraps the single string in a one-element list.
         */
        public Object getObject(String string){
            if(this == MAXITEMS) {
                try {
                    return new Integer(string);
                } catch (NumberFormatException e) {
                    Logs.APP_LOG.debug("Could not parse to integer maxItems value " + string);
                    return null;
                }
            } else if(type == ParamValue.class) {
                return string;
            } else if(type == DateParam.class) {
                try {
                    return parseDate(string);
                } catch (ParseException e) {
                    Logs.APP_LOG.error("Error parsing date string " + string, e);
                    return null;
                }
            } else if(type == StringListParam.class){
                List<String> list = new ArrayList<String>();
                list.add(string);
                return list;
            }
            // Reached only by a constant whose type is none of the three classes tested above.
            return string;
        }
    }

    /**
     * Holds one value and its key. param must be set before any append or toCommandString call,
     * since they read param.display; setParamValue sets both.
     */
    public static class ParamValue<V> {
        protected V value;
        protected Params param;

        public void setValue(V val) {
            this.value = val;
        }

        public void setParam(Params param) {
            this.param = param;
        }

        /**
         * A separator is added only when the buffer already has text. An empty buffer gives
         * "charttype=Pie", while base output "br=x" gives "br=x,charttype=Pie".
         */
        public void appendDisplayString(StringBuffer buf, String sep) {
            buf.append(buf.length() == 0 ? "" : sep);
            buf.append(param.display).append("=").append(ExpressionUtil.escapeString(value.toString()));
        }

        public void appendUrlString(StringBuffer buf, String sep) {
            buf.append(buf.length() == 0 ? "" : sep);
            buf.append(param.display).append("=").append(ExpressionUtil.urlEncode(toUrlString()));
        }

        /**
         * Subclasses override this to control the text form, e.g. Integer 10 becomes "10". The URL
         * form encodes it and the command form uses it as is.
         */
        protected String toUrlString() {
            return value.toString();
        }

        public V getValue() {
            return value;
        }

        public void toCommandString(MultiMap<String, String> params) {
            params.add(param.display, toUrlString());
        }
    }

    public static class DateParam extends ParamValue<Date>{
        /**
         * Uses the same pattern that getObject parses, so a written date reads back to the same
         * day.
         */
        protected String toUrlString(){
            return formatDate(value);
        }
    }

    /**
     * Writes one pair per element, e.g. authors [a, b] gives "author=a,author=b". An empty list
     * writes nothing.
     */
    public static class StringListParam extends ParamValue<List<String>>{
        public void appendDisplayString(StringBuffer buf, String sep) {
            for (String val : value) {
                buf.append(buf.length() == 0 ? "" : sep);
                buf.append(param.display).append("=").append(ExpressionUtil.escapeString(val));
            }
        }

        public void appendUrlString(StringBuffer buf, String sep) {
            for (String val : value) {            
                buf.append(buf.length() == 0 ? "" : sep);
                buf.append(param.display).append("=").append(ExpressionUtil.urlEncode(val));
            }
        }

        /**
         * One MultiMap entry per element, so the values can be read back as a list by name.
         */
        public void toCommandString(MultiMap<String, String> params) {
            for (String val : value) {
                params.add(param.display, val);
            }
        }
    }

    /**
     * Null removes the entry, so getters fall back to their defaults. On first set the wrapper is
     * built by reflection from param.type, which needs an accessible no-arg constructor. If that
     * fails, null is stored under the key, and the URL and display loops skip it.
     */
    private <V> void setParamValue(Params param, V newValue){
        if(newValue == null){
            params.remove(param);
        } else {

            // Unchecked: the caller must pass the type the constant expects, e.g. a Date for
            // DATE1.
            ParamValue<V> value = params.get(param);
            if(value == null){
                try {
                    value = (ParamValue) param.type.newInstance();
                } catch (InstantiationException e) {
                    Logs.APP_LOG.debug("Error parsing parameters in WaybackSpecChart", e);
                } catch (IllegalAccessException e) {
                    Logs.APP_LOG.debug("Error parsing parameters in WaybackSpecChart", e);
                }
                params.put(param, value);
            }
            if(value != null){
                value.setValue(newValue);
                value.setParam(param);
            }
        }
    }


    /**
     * @return null if such a param doesn't exist
     */
    public <V> V getParamValue(Params param){
        // Unchecked cast, so a caller asking for the wrong type gets a ClassCastException where
        // the result is used. Returns null both for an absent key and for a null wrapper.
        ParamValue<V> value = params.get(param);
        if(value != null){
            return value.getValue();
        } else {
            return null;
        }
    }

    /**
     * If parsing fails, the previous value is left in place; setMaxItems(String) instead removes
     * it.
     */
    private void setDate(String dateStr, Params param) {
        try {
            setParamValue(param, parseDate(dateStr));
        } catch (ParseException e) {
            Logs.APP_LOG.debug("Error formatting date string " + dateStr, e);
        }
    }

    public void setDate1(String dateStr) {
        setDate(dateStr, Params.DATE1);
    }

    /**
     * Milliseconds since the epoch, stored without truncation, though output shows only the day.
     */
    public void setDate1(long date) {
        setParamValue(Params.DATE1, new Date(date));
    }

    public void setDate2(String dateStr) {
        setDate(dateStr, Params.DATE2);
    }

    public void setDate2(long date) {
        setParamValue(Params.DATE2, new Date(date));
    }

    public String getUrlCommandParams() {
        // Base parameters come first, then the chart pairs, all separated by commas.
        StringBuffer buf = new StringBuffer(super.getUrlCommandParams());
        for (ParamValue paramValue : params.values()) {
           if( paramValue != null ) {
                paramValue.appendUrlString(buf, ",");
            }
        }
        return buf.toString();
    }

    public String getDisplayString() {
        StringBuffer buf = new StringBuffer(super.getDisplayString());
        for (ParamValue paramValue : params.values()) {
            if( paramValue != null ) {
                paramValue.appendDisplayString(buf, ",");
            }
        }
        return buf.toString();
    }

    public static WaybackSpecChart fromRequest(HttpServletRequest req) {
        WaybackSpecChart wb = new WaybackSpecChart();
        WaybackSpec.fromRequest(req, wb);
        // The base fields are read first, then each constant from its wb-prefixed request
        // parameter.
        for (Params params : Params.values()) {
            fromRequest(req, wb, params);
        }
        return wb;
    }

    private static void fromRequest(HttpServletRequest req, WaybackSpecChart wb, Params params) {
        // List parameters take every value of the repeated parameter and drop null or empty ones,
        // e.g. wbauthors=alice, wbauthors= and wbauthors=bob give [alice, bob]. Nothing is stored
        // if none remain.
        if(params.type == StringListParam.class){
            String wbbr[] = req.getParameterValues(params.wbString);
            if( !isEmpty(wbbr)) {
                List<String> list = new ArrayList<String>();
                for (String author : wbbr) {
		    if (author != null && author.length() != 0)
	                list.add(author);
                }
		if (list.size() > 0)
                    wb.setParamValue(params, list);
            }
        } else {
            // Other parameters take the first value and convert it through getObject; a null
            // conversion removes any earlier value.
            String wbtype = req.getParameter(params.wbString);
            if( !isEmpty(wbtype) ) {
                wb.setParamValue(params, params.getObject(wbtype));
            }

        }
    }

    /**
     * Invalid text removes any stored value, so getMaxItems falls back to DEFAULT_MAX_ITEMS.
     */
    public void setMaxItems(String s) {
        try {
            setParamValue(Params.MAXITEMS, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Could not parse to integer maxItems value " + s);
            params.remove(Params.MAXITEMS);
        }
    }

    /**
     * Null, zero length, or a single blank element counts as empty; {" "} is empty but {"", "a"}
     * is not.
     */
    private static boolean isEmpty(String[] wbbr) {
        return wbbr == null || wbbr.length == 0 || (wbbr.length == 1 && wbbr[0].trim().length() == 0);
    }

    /**
     * Equal when the base specs are equal, the same keys are present and each value is equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WaybackSpecChart that = (WaybackSpecChart) o;
        if(this.params.size() != that.params.size() || !this.params.keySet().containsAll(that.params.keySet())){
            return false;
        }
        for (Params params : Params.values()) {
            // The casts to Object select the Object overload, so list values are compared with
            // List.equals, element by element and in order.
            if(!equalOrBothNull((Object) getParamValue(params), (Object)that.getParamValue(params))){
                return false;
            }
        }
        return true;
    }

    private boolean equalOrBothNull(Object a, Object b){
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null-safe, order-sensitive comparison of two lists element by element.
     */
    private <V> boolean equalOrBothNull(List<V> a, List<V> b){
        if( a == null && b == null) return true;
        if( a == null || b == null || a.size() != b.size() ) return false;
        for (int i = 0; i < a.size(); i++) {
            V v = a.get(i);
            if(!equalOrBothNull(v, b.get(i))) return false;
        }
        return true;
    }

    /**
     * Combines the base hash with each value in enum order, using 0 for an absent one, so equal
     * specs hash alike.
     */
    public int hashCode() {
        int result = super.hashCode();
        for (Params params : Params.values()) {
            Object p = getParamValue(params);
            result = 29 * result + (p != null ? p.hashCode() : 0);
        }
        return result;
    }

    public static WaybackSpecChart fromPathInfo(FishEyePathInfo pi) {
        return fromCommandString(pi.getCommandString());
    }

    /**
     * Returns null for a null CommandString, and also when no branch, no author and no chart
     * parameter was found.
     */
    public static WaybackSpecChart fromCommandString(CommandString cs) {
        if (cs == null) return null;
        WaybackSpecChart wb = new WaybackSpecChart();
        boolean okay = false;
        String s = cs.getCommandParam("br");
        if (s != null) {
            wb.setBranch(s);
            okay = true;
        }
        // The loop below reads "author" again through AUTHORS, whose display name is the same, and
        // stores the same values.
        List<String> vals = cs.getCommandParams("author");
        if (vals != null) {
            wb.setAuthors(vals);
            okay = true;
        }


        for (Params param : Params.values()) {
            fromCommandString(cs, param, wb);
        }

        // okay covers the base fields; a non-empty map means a chart parameter was found.
        if (!okay && wb.params.size() <= 0)
            return null;
        return wb;
    }

    private static void fromCommandString(CommandString cs, Params params, WaybackSpecChart wb) {
        // Matches fromRequest but uses display names, and list values are stored without filtering
        // out empty ones.
        if(params.type == StringListParam.class){
            List<String> vals = cs.getCommandParams(params.display);
            if(vals != null){
                wb.setParamValue(params, vals) ;
            }
        } else {
            String s = cs.getCommandParam(params.display);
            if(s != null){
                wb.setParamValue(params, params.getObject(s));
            }
        }
    }

    public CommandString toCommandString() {
        // Chart values are added to the same MultiMap as the base parameters.
        MultiMap<String, String> params = super.getCommandParams();
       for (ParamValue paramValue : this.params.values()) {
            paramValue.toCommandString(params);
        }
        return new CommandString(null, params);
    }

    public String getChartType() {
        String result = getParamValue(Params.CHARTTYPE);
        if(result != null){
            return result;
        } else {
            return CHART_DEFAULT;
        }
    }

    public void setChartType(String chartType) {
        setParamValue(Params.CHARTTYPE, chartType);
    }

    public String getStackType() {
        String result = getParamValue(Params.STACKTYPE);
        if(result != null){
            return result;
        } else {
            return STACK_DEFAULT;
        }
    }

    public void setStackType(String stackType) {
        setParamValue(Params.STACKTYPE, stackType);
    }

    public String getDate1Str() {
        Date date = getParamValue(Params.DATE1);
        if(date != null){
            return formatDate(date);
        }else{
            return null;
        }
    }

    public String getDate2Str() {
        Date date = getParamValue(Params.DATE2);
        if(date != null){
            return formatDate(date);
        }else{
            return null;
        }
    }

    /**
     * Requires DATE1 to be set; the stored Date is read without a null check.
     */
    public long getDate1() {
        Date date = getParamValue(Params.DATE1);
        return date.getTime();
    }

    public long getDate2() {
        Date date = getParamValue(Params.DATE2);
        return date.getTime();
    }

    public List<String> getExtn() {
        return getExtns();
    }

    public void setExtns(String[] extns) {
        setExtns(Arrays.asList(extns));
    }

    public void setExtns(List<String> extns) {
        setParamValue(Params.EXTNS, extns);
    }

    /**
     * Label for the second date: a pie chart shows a single date rather than a range.
     */
    public String getDate2String() {
        if (isPie())
            return "Date";
        else
            return "End Date";
    }

    public int getMaxItems() {
        Integer maxItems = getParamValue(Params.MAXITEMS);
        if ( maxItems != null ) {
            return maxItems;
        } else {
            return DEFAULT_MAX_ITEMS;
        }
    }

    public String getRename() {
        return getParamValue(Params.RENAME);
    }

    public void setRename(String rename) {
        setParamValue(Params.RENAME, rename);
    }

    /**
     * Null when no rename text is set; otherwise a new RenamingRules is parsed from the text on
     * each call.
     */
    public RenamingRules getRenameRules() {
        if (isEmpty(getRename()))
            return null;
        else
            return new RenamingRules(getRename());
    }

    /**
     * Maps the stack type to a breakdown, ignoring case, e.g. "author" gives AUTHOR. Unrecognized
     * text gives NONE.
     */
    public ParameterSetRetrieve.BreakdownOption getBreakdownOption() {
        String stackType = getStackType();
        if( stackType == null || stackType.equalsIgnoreCase("None") ){
            return ParameterSetRetrieve.BreakdownOption.NONE;
        } else if(stackType.equalsIgnoreCase("Author")) {
            return ParameterSetRetrieve.BreakdownOption.AUTHOR;
        } else if(stackType.equalsIgnoreCase("Extension")) {
            return ParameterSetRetrieve.BreakdownOption.EXTN;
        } else if(stackType.equalsIgnoreCase("Subdirectory")) {
            return ParameterSetRetrieve.BreakdownOption.SUBDIR;
        } else {
            return ParameterSetRetrieve.BreakdownOption.NONE;
        }
    }

    public boolean isArea() {
        // Also true when no chart type is set, because getChartType then returns CHART_DEFAULT.
        return getChartType() == null || (getChartType().equalsIgnoreCase("Area"));
    }

    public boolean isLine() {
        return getChartType() != null && getChartType().equalsIgnoreCase("Line");
    }

    public boolean isPie() {
        return getChartType() != null && getChartType().equalsIgnoreCase("Pie");
    }

    public List<String> getAuthors() {
        return (List<String>) getParamValue(Params.AUTHORS);
    }

    public void setAuthors(List<String> authors) {
        setParamValue(Params.AUTHORS, authors);
    }

    /**
     * Drops empty entries first. If every entry is empty, an empty list is stored rather than the
     * value being removed.
     */
    public void setAuthors(String[] authors) {
        List<String> auths = new ArrayList<String>();
        for (String author : authors) {
            if (!isEmpty(author)) auths.add(author);
        }
        setAuthors(auths);
    }

    public String getYAxisType() {
        String result = getParamValue(Params.YAXISTYPE);
        if(result != null){
            return result;
        } else {
            return YAXIS_DEFAULT;
        }
    }

    public void setYAxisType(String yAxisType) {
        setParamValue(Params.YAXISTYPE, yAxisType);
    }

    public void setDate1Str(String date1Str) {
        setDate(date1Str, Params.DATE1);
    }

    public void setDate2Str(String date2Str) {
        setDate(date2Str, Params.DATE2);
    }

    public void setMaxItems(Integer maxItems) {
        setParamValue(Params.MAXITEMS, maxItems);
    }

     public List<String> getExtns() {
        return (List<String>) getParamValue(Params.EXTNS);
    }

    public boolean isChange() {
        return getChartType() != null && (getChartType().equalsIgnoreCase("Change"));
    }
}
