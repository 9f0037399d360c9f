package cn.m4399.single;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anti-addiction part of a heartbeat answer: its code (202 = play time is counted down) and the
 * popups, countdown and offline messages of its "result" (or of the answer itself without one).
 */
public class PopupData {
    private final int code;
    private final JSONObject result;

    public PopupData(JSONObject answer) {
        code = answer.optInt("code");
        JSONObject result = answer.optJSONObject("result");
        this.result = result == null ? answer : result;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getObject(String key) {
        return result.optJSONObject(key);
    }

    public JSONArray getArray(String key) {
        return result.optJSONArray(key);
    }

    public int getInt(String key) {
        return result.optInt(key);
    }

    public JSONObject getPopConfig(int type) {
        int index = indexOfPopConfig(type);
        return index == -1 ? null : getArray("pop_config").optJSONObject(index);
    }

    public int indexOfPopConfig(int type) {
        JSONArray config = getArray("pop_config");
        for (int i = 0; config != null && i < config.length(); i++) {
            JSONObject item = config.optJSONObject(i);
            if (item != null && item.optInt("type") == type) {
                return i;
            }
        }
        return -1;
    }
}
