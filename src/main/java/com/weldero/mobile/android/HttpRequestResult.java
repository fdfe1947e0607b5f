/*
 * Holds the outcome of one HTTP request: status code, response body, error text and headers. These
 * are passed all at once to the constructor or filled through setters, and a default instance has
 * code -1 and null fields.
 */
package com.weldero.mobile.android;

import java.util.List;
import java.util.Map;

public class HttpRequestResult
{

    public final static String UNKNOWN_ERROR = "Unknown error";

    private int responseCode = -1;
    private String getResponseBodyString = null;
    private String errorString = null;
    private Map<String, List<String>> responseHeaders = null;

    public HttpRequestResult()
    {
    }

    public HttpRequestResult(int responseCode, String responseBodyString, String errorString,
                             Map<String, List<String>> responseHeaders)
    {
        this.responseCode = responseCode;
        this.getResponseBodyString = responseBodyString;
        this.errorString = errorString;
        this.responseHeaders = responseHeaders;
    }

    public String getErrorString()
    {
        // Falls back to UNKNOWN_ERROR whenever StringUtil.isNullOrEmpty accepts the stored text,
        // so callers get a message even where hasError, which uses a different StringUtil check,
        // returns false.
        return StringUtil.isNullOrEmpty(errorString) ? UNKNOWN_ERROR : errorString;
    }

    public String getResponseBody()
    {
        return getResponseBodyString;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeaders()
    {
        return responseHeaders;
    }

    public boolean hasError()
    {
        return !StringUtil.isNullEmptyOrNullValue(errorString);
    }

    public boolean hasResponseBody()
    {
        // Uses the same StringUtil check as hasError rather than the one in getErrorString.
        return !StringUtil.isNullEmptyOrNullValue(getResponseBodyString);
    }

    public boolean hasResponseHeaders()
    {
        // Only a null map counts as absent, so an empty header map still returns true.
        return responseHeaders != null;
    }

    public void setErrorString(String errorString)
    {
        this.errorString = errorString;
    }

    public void setResponseBody(String responseBodyString)
    {
        this.getResponseBodyString = responseBodyString;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public void setResponseHeaders(Map<String, List<String>> responseHeaders)
    {
        this.responseHeaders = responseHeaders;
    }
}
