/*
 * Checks a JSONObject against an ordered list of rules built with the chainable require methods,
 * each rule naming a key path. validate walks each path to its parent object with getParentObject
 * and asks the rule about the final key. It stops and logs at the first failure. A validator with
 * no rules accepts any object.
 */
package cn.m4399.single.support;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The json validator
 *
 */
public class JsonValidator {

    public JsonValidator requireKeys(String... keys) {
        rules.add(new PresenceRule(keys));
        return this;
    }

    public JsonValidator requireNonEmpty(String... notEmptyKeys) {
        rules.add(new NonEmptyRule(notEmptyKeys));
        return this;
    }

    private List<Rule> rules = new ArrayList<>();

    public JsonValidator requireValue(Object compareValue, String... keys) {
        rules.add(new EqualsRule(compareValue, keys));
        return this;
    }

    public boolean validate(JSONObject src) {
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                // A key path such as ["data", "game-id"] resolves to the object under "data", and
                // the rule then tests "game-id" there. A one-key path resolves to src itself.
                JSONObject parent = getParentObject(src, rule.keys);
                if (parent == null) {
                    Logger.error("Retrieve '%s' on src failed", Arrays.toString(rule.keys));
                    return false;
                }
                if (!rule.matches(parent)) {
                    Logger.error("Check '%s' not passed, expect %s", Arrays.toString(rule.keys),
                            rule.getClass().getSimpleName());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * E.g.:
     * <p>
     * {"data": {"game-id": "1", "game-key", "key1};}
     *
     * @param src  The source object.
     * @param keys The key path; all but the last key name nested objects.
     * @return {@code null} if failed.
     */
    private JSONObject getParentObject(JSONObject src, String... keys) {
        // With no keys there is no final key to test, so validate rejects such a rule.
        if (keys == null || keys.length <= 0) {
            return null;
        }
        JSONObject curObj = src;
        // Every key except the last must name a nested object. A missing or non-object step yields
        // null, which is passed back either by the null check or at the end of the loop.
        for (int i = 0; i < keys.length - 1; i++) {
            if (curObj == null) {
                return null;
            }
            curObj = curObj.optJSONObject(keys[i]);
        }
        return curObj;
    }

    private static abstract class Rule {

        String[] keys;

        Rule(String[] keys) {
            this.keys = keys;
        }

        String getKey() {
            return keys[keys.length - 1];
        }

        abstract boolean matches(JSONObject src);
    }

    private static class PresenceRule extends Rule {

        PresenceRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean matches(JSONObject src) {
            // opt returns JSONObject.NULL for an explicit JSON null, so a key present with a null
            // value still passes this rule.
            Object o = src.opt(getKey());
            if (o == null) {
                return false;
            }
            return true;
        }
    }

    private static class NonEmptyRule extends Rule {

        NonEmptyRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean matches(JSONObject src) {
            Object o = src.opt(getKey());
            if (o == null) {
                return false;
            }
            if (o instanceof String && TextUtils.isEmpty(String.valueOf(o))) {
                return false;
            }

            // Empty strings and empty arrays fail. Numbers, booleans and objects pass, even an
            // empty object.
            if (o instanceof JSONArray) {
                return ((JSONArray) o).length() > 0;
            }
            return true;
        }
    }

    private static class EqualsRule extends Rule {

        Object compareValue;

        EqualsRule(Object compareValue, String... keys) {
            super(keys);
            this.compareValue = compareValue;
        }

        @Override
        boolean matches(JSONObject src) {
            Object targetValue = src.opt(getKey());
            // Comparison uses compareValue.equals, so the types must match: Integer 1 does not
            // equal the string "1". A null compareValue matches only an absent key.
            if (compareValue == null && targetValue == null) {
                return true;
            }
            return compareValue != null && compareValue.equals(targetValue);

        }
    }
}
