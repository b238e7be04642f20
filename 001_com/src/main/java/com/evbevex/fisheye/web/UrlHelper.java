package com.evbevex.fisheye.web;

import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds a link from a base URL plus parameters kept in insertion order. Parameters are rendered
 * as an encoded query string by toString.
 */
public class UrlHelper {
    private String mUrl = "";
    private boolean urlIsEncoded = false;
    private LinkedHashMap<String, Object> mParams;

    public UrlHelper() {
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
        // A plain URL is URL-encoded by toString. One set through setEncodedUrl is used as given.
        urlIsEncoded = false;
    }

    public void setEncodedUrl(String url) {
        this.mUrl = url;
        urlIsEncoded = true;
    }



    /**
     * Returns the parameter map, creating it if needed.  A value is either
     * a single value or, for parameters added through putMulti, a list of values.
     *
     * @return a map of parameters
     * @see putMulti
     */
    public Map<String, Object> getParams() {
        if (mParams == null) {
            mParams = new LinkedHashMap();
        }
        return mParams;
    }

    /**
     * Mechanism to support adding multiple values for a single parameters.
     * 
     * If you wish to put multiple values
     * for the same parameter name, you should use the following method.
     *
     * @param name parameter name
     * @param value parameter value
     *
     * @see putParam
     */
    public void putMulti(String name, String value) {
        Map<String, Object> m = getParams();
        // A single value already set by putParam for this name becomes the first entry of the list.
        Object existing = m.get(name);
        List<String> l;
        if (existing instanceof List) {
            l = (List<String>) existing;
        } else {
            l = new LinkedList<String>();
            if (existing != null) {
                l.add(existing.toString());
            }
            m.put(name, l);
        }
        l.add(value);
    }


    /**
     * Add a parameter to the url.  The value will be URL encoded
     * when rendering the URL.
     *
     * We check for nulls, empty string and toString values.
     *
     * If you want to be able to support multiple parameter values of the same name, please
     * use the <tt>putMulti</tt> form instead.
     *
     * @param name parameter name
     * @param value parameter value
     *
     * @see putMulti
     */
    public void putParam(String name, Object value) {
        // Null values, values whose string form is empty, and null or empty names are silently
        // dropped. A later call for the same name replaces the earlier value, including a putMulti
        // list.
        if (value == null) {
            return;
        }

        if (value.toString().equals("")) {
            return;
        }

        if (StringUtil.nullOrEmpty(name)) {
            return;
        }

        // Only the string form is stored, so later changes to the value object are not reflected.
        getParams().put(name, value.toString());
    }


    /**
     * Puts multiple values into the parameters.   Only valid values
     * are inserted.
     *
     * @param name - the name of the parameter
     * @param value - a list of values
     */
    public void putParam(String name, Object[] value) {
        if (StringUtil.nullOrEmpty(name)) {
            return;
        }
        if (value == null) {
            return;
        }
        for (Object o : value) {
            String val = o.toString();
            if (StringUtil.nullOrEmpty(val)) {
                continue;
            }
            // Values append to any list already held for this name.
            putMulti(name, o.toString());
        }
    }

    /**
     * Makes a copy of this UrlHelper with its own parameter map.
     */
    public UrlHelper getClone() {
        UrlHelper clone = new UrlHelper();
        clone.mUrl = mUrl;
        clone.urlIsEncoded = urlIsEncoded;
        // List values from putMulti are copied, so putMulti on the clone does not change this instance.
        clone.mParams = (mParams == null) ? null : new LinkedHashMap(mParams);
        if (clone.mParams != null) {
            for (Map.Entry<String, Object> e : clone.mParams.entrySet()) {
                if (e.getValue() instanceof List) {
                    e.setValue(new LinkedList((List) e.getValue()));
                }
            }
        }
        return clone;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(urlIsEncoded ? mUrl : ExpressionUtil.urlEncode(mUrl));
        if (mParams != null && !mParams.isEmpty()) {
            String sep = "";
            // If the base already has a query string, parameters are appended with '&' instead of
            // starting one with '?'.
            if (mUrl.indexOf('?') == -1) {
                buf.append('?');
            } else {// doesn't handle other delims
                sep = "&";
            }

            for (String key : mParams.keySet()) {
                Object val = mParams.get(key);
                if (val instanceof List) {
                    List l = (List) val;
                    for (Object item : l) {
                        buf.append(sep);
                        buf.append(ExpressionUtil.urlEncode(key));
                        buf.append("=").append(ExpressionUtil.urlEncode(item.toString()));
                        sep = "&";
                    }
                } else {
                    buf.append(sep);
                    buf.append(ExpressionUtil.urlEncode(key));
                    buf.append("=").append(ExpressionUtil.urlEncode(String.valueOf(val)));
                    sep = "&";
                }
            }

        }
        return buf.toString();
    }
}
