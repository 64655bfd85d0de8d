/*
 * Turns a string array into one CSV line and back, and a string map into alternating key and value
 * fields on top of that; reading a map back keeps the order of the line.
 */
package com.dalteria.common.csv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One CSV record (RFC 4180 quoting): a field holding a comma, a quote or a line break is quoted,
 * with its quotes doubled, so a value may itself be CSV. A map is written as key,value,key,value.
 */
public class CsvUtil {

    public static String stringArrayToCsv(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            // A null is written as an empty field, so it reads back as an empty string.
            String value = values[i] == null ? "" : values[i];
            // (?s) lets . cross line breaks, so a value with a newline anywhere gets quoted.
            if (value.matches("(?s).*[,\"\r\n].*")) {
                // Example: say "hi" is written as "say ""hi""", including the outer quotes.
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public static String[] csvToStringArray(String csv) {
        List<String> fields = new ArrayList<>();
        // null gives no fields, but an empty string gives one empty field.
        if (csv == null) return new String[0];
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                // A quote opens quoting anywhere in a field, not only at its start.
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so n commas give n + 1 fields: "a," reads as "a" and an
        // empty field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    public static String mapToCsv(Map<String, String> map) {
        List<String> values = new ArrayList<>();
        if (map == null) return "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.add(entry.getKey());
            values.add(entry.getValue());
        }
        return stringArrayToCsv(values.toArray(new String[0]));
    }

    public static Map<String, String> csvToMap(String csv) {
        Map<String, String> map = new LinkedHashMap<>();
        if (csv == null || csv.isEmpty()) return map;
        String[] values = csvToStringArray(csv);
        // An odd count drops the last key; a repeated key keeps its first position with its last
        // value.
        for (int i = 0; i + 1 < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        return map;
    }
}
