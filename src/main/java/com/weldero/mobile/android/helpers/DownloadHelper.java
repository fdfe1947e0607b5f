/*
 * Reads a file name from a Content-Disposition header in a map of header names to value lists.
 * Call hasContentDisposition before getContentDisposition, because the latter takes the first
 * value without checking that the key exists or that its list is non-empty.
 */
package com.weldero.mobile.android.helpers;

import java.util.List;
import java.util.Map;

public class DownloadHelper
{
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CD_FILENAME = "filename";
    
    public static String getContentDisposition(final Map<String, List<String>> headerFields)
    {
        return headerFields.get(CONTENT_DISPOSITION).get(0);
    }

    public static String getFilenameAttribute(String contentDisposition)
    {
        String[] parameters = contentDisposition.split(";");

        for (String parameter : parameters) {
            // The split limit of 2 keeps any further '=' inside the value, so filename=a=b.pdf
            // gives a=b.pdf.
            String[] key_value = parameter.split("=", 2);
            // Returns the value of the first parameter named filename. For
            // example, attachment; filename="a.pdf" gives a.pdf. Returns null if no parameter is
            // named filename.
            if (key_value.length > 1 && key_value[0].trim().equalsIgnoreCase(CD_FILENAME))
                return key_value[1].replaceAll("\"", "").replaceAll("\\\\", "");
        }

        return null;
    }

    public static boolean hasContentDisposition(Map<String, List<String>> headerFields)
    {
        return headerFields.containsKey(CONTENT_DISPOSITION) && headerFields.get(CONTENT_DISPOSITION).size() > 0;
    }
}
