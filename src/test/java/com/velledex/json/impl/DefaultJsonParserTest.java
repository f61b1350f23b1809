package com.velledex.json.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.json.JsonArray;
import com.velledex.json.JsonObject;
import com.velledex.json.JsonString;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DefaultJsonParserTest {

    static class Sample {
        String text;
        long big;
        double ratio;
        Integer missing;
        boolean flag;
        ConnectionType type;
        int[] counts;
        List<Sample> children;
        Map<String, Long> totals;
        transient String skipped = "never written";
    }

    private final DefaultJsonParser parser = new DefaultJsonParser();

    @Test
    public void taskResultQueueSurvivesItsRoundTrip() {
        // The management console persists its task result queue as JSON and reads it back.
        AgentUtilTaskResult ok = new AgentUtilTaskResult("t1", "OK", "done");
        ok.setSuccessFlag(true);
        LinkedList<AgentUtilTaskResult> queue = new LinkedList<AgentUtilTaskResult>(
                Arrays.asList(ok, new AgentUtilTaskResult("t2", "FAILED", null)));

        LinkedList<AgentUtilTaskResult> read = parser.fromJsonList(parser.toJson(queue), AgentUtilTaskResult.class);

        assertEquals(2, read.size());
        assertEquals("t1", read.get(0).getTaskId());
        assertTrue(read.get(0).isSuccessFlag());
        assertEquals(ok.getServerDateTimeMillis(), read.get(0).getServerDateTimeMillis());
        assertEquals("FAILED", read.get(1).getResultCode());
        assertNull(read.get(1).getResultMessage());
        assertFalse(read.get(1).isSuccessFlag());
    }

    @Test
    public void nestingEscapesAndNumbersRoundTrip() {
        Sample child = new Sample();
        child.text = "";
        Sample s = new Sample();
        s.text = "quote\" back\\ slash/ line\n tab\t bell\u0007 é €";
        s.big = Long.MIN_VALUE;
        s.ratio = -1.25e-7;
        s.flag = true;
        s.type = ConnectionType.ROAMING;
        s.counts = new int[] {0, -3, Integer.MAX_VALUE};
        s.children = Arrays.asList(child);
        s.totals = new LinkedHashMap<String, Long>();
        s.totals.put("a b", 9007199254740993L);

        String json = parser.toJson(s);
        assertFalse(json.contains("skipped"));
        assertFalse(json.contains("missing"));
        assertTrue(json.contains("\\u0007"));

        Sample r = parser.fromJson(json, Sample.class);
        assertEquals(s.text, r.text);
        assertEquals(Long.MIN_VALUE, r.big);
        assertEquals(s.ratio, r.ratio, 0.0);
        assertNull(r.missing);
        assertTrue(r.flag);
        assertEquals(ConnectionType.ROAMING, r.type);
        assertEquals(Arrays.toString(s.counts), Arrays.toString(r.counts));
        assertEquals("", r.children.get(0).text);
        assertEquals(Long.valueOf(9007199254740993L), r.totals.get("a b"));
        assertEquals("never written", r.skipped);
        assertEquals(json, parser.toJson(r));
    }

    @Test
    public void readsEscapesWhitespaceAndExponents() {
        Sample r = parser.fromJson(" {\r\n\t\"text\" : \"\\u00e9\\/\\\"\\b\\f\" , \"ratio\":2E+3, \"big\":-0, \"unknown\":[{}]}\n",
                Sample.class);
        assertEquals("é/\"\b\f", r.text);
        assertEquals(2000.0, r.ratio, 0.0);
        assertEquals(0L, r.big);
    }

    @Test
    public void malformedTextIsRefused() {
        String[] bad = {
            "", "{", "{\"text\":}", "{\"text\":\"a\",}", "{'text':\"a\"}", "{\"text\" \"a\"}", "{text:1}",
            "[1,]", "[1 2]", "01", "1.", "-", ".5", "1e", "tru", "nul", "\"open", "\"bad \\x escape\"",
            "\"\\u12\"", "\"raw\ttab\"", "{} {}", "{\"big\":1.5}", "{\"big\":9223372036854775808}",
            "{\"flag\":\"yes\"}", "{\"type\":\"SATELLITE\"}", "{\"counts\":{}}", "[]"
        };
        for (String json : bad) {
            try {
                parser.fromJson(json, Sample.class);
                fail("accepted: " + json);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void taskListTreeKeepsTypesAndAnswersMissingMembersWithNull() {
        JsonArray tasks = parser.parseArray(
                "[{\"SEND_PR\":{\"description\":\"id=%AGENT_GUID%\"}},{\"DISPLAY_NOTIFICATION\":{\"iconAndroid\":\"7\",\"playSound\":true}}]");

        assertEquals(2, tasks.size());
        JsonObject pr = (JsonObject) ((JsonObject) tasks.get(0)).get("SEND_PR");
        assertEquals("id=%AGENT_GUID%", ((JsonString) pr.get("description")).asString());
        JsonObject note = (JsonObject) ((JsonObject) tasks.get(1)).get("DISPLAY_NOTIFICATION");
        assertEquals(7, ((JsonString) note.get("iconAndroid")).asInt());
        assertTrue(note.get("playSound").isBoolean());
        assertFalse(note.get("playSound").isString());
        assertFalse(note.has("title"));
        assertTrue(note.get("title").isNull());
    }

    @Test
    public void malformedOrNonArrayTaskListGivesAnEmptyArray() {
        assertEquals(0, parser.parseArray("[{\"SEND_PR\":").size());
        assertEquals(0, parser.parseArray("{\"SEND_PR\":{}}").size());
        assertEquals(0, parser.parseArray(null).size());
    }
}
