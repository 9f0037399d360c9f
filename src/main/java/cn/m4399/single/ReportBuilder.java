package cn.m4399.single;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields sent with every crash report, given as alternating key() and value() calls.
 */
public class ReportBuilder {

    private final Map<String, String> pairs = new LinkedHashMap<>();
    private String key;

    public ReportBuilder key(String key) {
        this.key = key;
        return this;
    }

    public ReportBuilder value(String value) {
        pairs.put(key, value);
        return this;
    }

    Map<String, String> pairs() {
        return pairs;
    }
}
