/*
 * Parses the server's configuration response into three typed sections: popup window settings,
 * game operation settings and payment settings. As an ApiResult, isSuccess first checks that the
 * JSON has code 200 and the required sections under result, and parse then builds each section
 * from the object it is given. Payment channels are filtered by ChannelFilter, turned into
 * PayChannel objects and kept sorted by id, and the package-private accessors hand out the parsed
 * sections.
 */
package cn.m4399.single.basic;

import cn.m4399.single.support.JsonValidator;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.network.ApiResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AppConfig implements ApiResult {
    private PopWindowConfig popwindow;
    private PayConfig payConfig;
    private GameConfig operate;

    PopWindowConfig popwindowConfig() {
        return popwindow;
    }

    GameConfig operateConfig() {
        return operate;
    }

    PayConfig payConfigOf() {
        return payConfig;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // Every listed path must exist, including pay_channels inside pay_config, because the
        // PayConfig constructor iterates that object without a null check.
        return new JsonValidator()
                .requireValue(200, "code")
                .requireKeys("result", "pay_config")
                .requireKeys("result", "operate_config")
                .requireKeys("result", "popwindow_config")
                .requireKeys("result", "pay_config", "pay_channels")
                .validate(json);
    }

    @Override
    public void parse(JSONObject result) {
        // Each section is read straight from the argument and each constructor dereferences its
        // JSONObject, so a missing section throws NullPointerException instead of yielding
        // defaults.
        operate = new GameConfig(result.optJSONObject("operate_config"));
        popwindow = new PopWindowConfig(result.optJSONObject("popwindow_config"));
        payConfig = new PayConfig(result.optJSONObject("pay_config"));
    }

    public static class PopWindowConfig {

        public final int boxId;
        public final String forumsId;
        public final String apkDownloadUrl;

        PopWindowConfig(JSONObject config) {
            boxId = config.optInt("game_box_id", 0);
            // Stored as the text of the integer, so a missing id becomes "0".
            forumsId = String.valueOf(config.optInt("game_forums_id", 0));
            // read but not kept
            config.optString("gamestore_download_url");
            apkDownloadUrl = config.optString("gamestore_apk_download_url");
        }
    }

    public static class GameConfig {
        public String gameUnion;
        public String gameName;
        public String gameClientId;
        public boolean mtEnabled;
        public String mtTitle;
        public String mtContent;
        public boolean mtCancelable;
        public int heartbeatInterval;
        public int watcherInterval;
        public boolean gameboxAuthLogin;
        public boolean autoUpdate;
        public boolean singleLogin;
        public String customerTel;

        GameConfig(JSONObject config) {
            gameUnion = config.optString("game_union");
            gameName = config.optString("game_name");
            gameClientId = config.optString("game_client_id");
            // Switch-style flags here and below are true only for the exact value 1; a missing key
            // reads as 0 and gives false.
            mtEnabled = 1 == config.optInt("game_mt_state");
            mtTitle = config.optString("game_mt_title");
            mtContent = config.optString("game_mt_content");
            mtCancelable = 1 == config.optInt("game_mt_cancelable");

            // The defaults of 20 and 5 apply only when the key is absent or not numeric.
            heartbeatInterval = config.optInt("heartbeat_time_interval", 20);
            watcherInterval = config.optInt("gamewatcher_time_interval", 5);

            gameboxAuthLogin = 1 == config.optInt("switch_gamebox_auth_login");
            autoUpdate = 1 == config.optInt("switch_auto_update");

            singleLogin = 1 == config.optInt("single_login", 0);

            // Falls back to a bundled resource string; when several numbers are comma-separated
            // only the first is kept, so "a,b" becomes "a".
            customerTel = config.optString("customer_tel",
                    ResourceUtils.getString("m4399single_pay_hot_line_4399"));
            if (customerTel.contains(",")) {
                customerTel = customerTel.split(",")[0];
            }
        }
    }

    public static class CurrencyInfo {

        public final String name;
        public final int rate;

        CurrencyInfo(String name, int rate) {
            this.name = name;
            this.rate = rate;
        }
    }

    public static class PayConfig {
        public final int orderLifetime;
        public final CurrencyInfo currency;
        private List<PayChannel> channels = new ArrayList<>();

        PayConfig(JSONObject config) {
            // A missing currency yields an empty name and rate 0 rather than null.
            currency = new CurrencyInfo(
                    config.optString("currency_name", ""), config.optInt("currency_rate", 0));
            config.optString("help_forums_url");
            orderLifetime = config.optInt("pay_order_lifetime", 48);

            JSONObject channelsConfig = config.optJSONObject("pay_channels");

            // Only keys that ChannelFilter supports and whose value is a JSON object become
            // channels; the others are skipped without notice.
            for (Iterator<String> iKeys = channelsConfig.keys(); iKeys.hasNext(); ) {
                String cKey = iKeys.next();
                JSONObject cValue = channelsConfig.optJSONObject(cKey);
                if (ChannelFilter.isSupported(cKey) && null != cValue) {
                    channels.add(new PayChannel(cKey, cValue));
                }
            }

            // 按通道 id 降序排列
            Collections.sort(channels, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel lhs, PayChannel rhs) {
                    // Negated String comparison, so ids sort lexicographically descending, not
                    // numerically: "9" comes before "10".
                    return -lhs.id.compareTo(rhs.id);
                }
            });
        }

        /**
         * Linear scan returning the first channel with an equal id, or null when none matches.
         */
        public PayChannel findChannel(String channelId) {
            for (PayChannel channel : channels) {
                if (channel.id.equals(channelId)) {
                    return channel;
                }
            }

            return null;
        }

        /**
         * Returns the internal list itself, so changes made by a caller alter this config's
         * channels and their sorted order.
         */
        public List<PayChannel> channelList() {
            return channels;
        }
    }
}
