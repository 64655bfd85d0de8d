/*
 * Checks that maps round-trip through CSV, including a value that is itself CSV, a value with
 * commas and quotes, and an empty value, and that plain fields join without quoting.
 */
package com.dalteria.common.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CsvUtilTest {

    @Test
    public void mapSurvivesCsvWithNestedCsvCommasAndQuotes() {
        Map<String, String> inner = new LinkedHashMap<>();
        inner.put("TYPE", "fileserver");
        inner.put("DATA", "http://127.0.0.1:61667/files");
        Map<String, String> map = new LinkedHashMap<>();
        map.put("nested", CsvUtil.mapToCsv(inner));
        map.put("title", "a, \"quoted\" title");
        map.put("empty", "");

        Map<String, String> back = CsvUtil.csvToMap(CsvUtil.mapToCsv(map));

        assertEquals(map, back);
        assertEquals(inner, CsvUtil.csvToMap(back.get("nested")));
    }

    @Test
    public void plainFieldsStayUnquotedForSqlColumnLists() {
        assertEquals("_id,title,url", CsvUtil.stringArrayToCsv(new String[]{"_id", "title", "url"}));
        // A trailing comma yields a final empty field, so three fields come back rather than two.
        assertArrayEquals(new String[]{"#work", "foo", ""}, CsvUtil.csvToStringArray("#work,foo,"));
        assertEquals(0, CsvUtil.csvToMap(null).size());
    }
}
