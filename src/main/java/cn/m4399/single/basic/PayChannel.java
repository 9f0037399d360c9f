/*
 * Describes one payment channel parsed from its JSON config: display data, maintenance state and
 * the amounts it accepts. Amounts come from MoneyRange, which reads either a discrete list such as
 * "10,30,50" or an inclusive range such as "10-500". Maintenance is decided once in the
 * constructor from a status flag and an optional time window. The public checks and adjusters
 * answer whether an amount fits and, when asked, move it to an accepted value, returning -1 when
 * none exists.
 */
package cn.m4399.single.basic;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.support.ResourceUtils;

import java.sql.Timestamp;
import java.util.Arrays;

import org.json.JSONObject;

public class PayChannel {
    /**
     * 支付渠道
     */
    public final String id;
    public final String shortName;
    public final String icoUrl;
    public final String intro;
    public final int rank;
    public final boolean inMtState;
    public final String mtMessage;
    public final int inquiryDuration;
    private final MoneyRange allowMoney;
    private final String sdkTelephone;
    private final String sdkUnknownError;
    private final MoneyRange handMoney;

    PayChannel(String id, JSONObject channel) {
        this.id = id;
        shortName = channel.optString("sdk_name", "");
        icoUrl = channel.optString("ico_url", "");
        // Both amount strings default to "0", which parses to the single fixed value 0.
        handMoney = new MoneyRange(channel.optString("sdk_hand_money", "0"));
        allowMoney = new MoneyRange(channel.optString("sdk_allow_money", "0"));
        rank = channel.optInt("sdk_rank");
        // In maintenance when not open by stat or by time window.
        inMtState = !isChannelOpen(channel);
        String txt = channel.optString("shutdown", "");
        // Without a shutdown text, the default message is formatted with the raw endtime string,
        // or "-" when it is absent.
        mtMessage = TextUtils.isEmpty(txt) ?
                ResourceUtils.formatString("m4399single_pay_mt_message_default",
                        channel.optString("endtime", "-")) : txt;
        inquiryDuration = channel.optInt("sdk_finish_time", 5);
        intro = channel.optString("intro", "");
        sdkTelephone = channel.optString("sdk_telphone");
        // Both ASCII and full-width colons become full-width commas.
        sdkUnknownError = channel.optString("sdk_unknow_err").replaceAll("[:\uff1a]", "\uff0c");
    }

    public boolean allowsMoney(int money) {
        return allowMoney.contains(money);
    }

    public boolean inMoneyRange(int money) {
        return allowMoney.inRange(money);
    }

    /**
     * With auto-adjust, rounds up to the nearest accepted amount, and an amount below the minimum
     * gives the minimum; without it, only an exactly accepted amount passes. -1 means no accepted
     * amount exists.
     */
    public final int adjustMoneyUp(int money, boolean autoAdjustMoney) {
        if (autoAdjustMoney) {
            return allowMoney.ceilingFor(money);
        } else if (allowMoney.contains(money)) {
            return money;
        }
        return -1;
    }

    /**
     * With auto-adjust, any amount inside [min, max] maps to the maximum, e.g. range "10-500"
     * turns 100 into 500; outside it gives -1.
     */
    public final int adjustMoney(int money, boolean autoAdjustMoney) {
        if (autoAdjustMoney) {
            return allowMoney.maxFor(money);
        } else if (allowMoney.contains(money)) {
            return money;
        }
        return -1;
    }

    public boolean supportsOrder(RechargeOrder order) {
        int money = order.money();
        if (order.supportExcess()) {
            // 非定额：区间通道需包含该金额，否则不得超过最大金额
            return allowMoney.isRanged() ?
                    allowMoney.inRange(money) : money <= allowMoney.maxMoney;
        }
        // Fixed-amount orders must match a listed value, or lie in the range for ranged channels.
        return allowMoney.contains(money);
    }

    public int[] handMoneyValues() {
        return handMoney.values;
    }

    boolean rangedMoney() {
        return allowMoney.isRanged();
    }

    private static long parseTimestamp(String timestamp) {
        long time = 0;
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form; an unparsable string is
                // logged and treated like an absent one, returning 0.
                time = Timestamp.valueOf(timestamp).getTime();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    private static boolean isChannelOpen(JSONObject channel) {
        boolean opened = true;
        int stat = channel.optInt("stat");
        long start = parseTimestamp(channel.optString("starttime"));
        long end = parseTimestamp(channel.optString("endtime"));

        // Stat 1 and any value other than 0 mean closed; a missing stat reads as 0.
        if (1 == stat) {
            opened = false;
        } else if (0 == stat) {
            long now = System.currentTimeMillis();
            // With both bounds the window is exclusive at each end; with only a start the channel
            // opens after it; with no start, an end alone is ignored and the channel stays open.
            if (start > 0 && end > 0) {
                opened = now > start && now < end;
            } else if (start > 0 && end == 0) {
                opened = now > start;
            }
        } else {
            opened = false;
        }
        return opened;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{"
                + "id='" + id + '\''
                + ", inMtState=" + inMtState
                + ", shortName='" + shortName + '\''
                + ", icoUrl='" + icoUrl + '\''
                + ", allowMoney=" + allowMoney.text
                + ", intro='" + intro + '\''
                + ", rank=" + rank
                + ", inquiryDuration=" + inquiryDuration
                + ", sdkTelephone='" + sdkTelephone + '\''
                + ", sdkUnknownError='" + sdkUnknownError + '\''
                + '}';
    }

    private static class MoneyRange {

        private final int maxMoney;
        private final int minMoney;
        private final int[] values;
        private final String text;

        MoneyRange(String moneyText) {
            // Spaces are stripped, then the text splits on commas and hyphens; every piece must be
            // an integer, so empty text throws NumberFormatException.
            text = moneyText.replace(" ", "");
            String[] elements = text.split("[,\\-]");
            values = new int[elements.length];
            for (int i = 0; i < elements.length; i++) {
                values[i] = Integer.parseInt(elements[i]);
            }
            // Sorted so that min and max are the first and last values whatever the input order.
            Arrays.sort(values);
            minMoney = values[0];
            maxMoney = values[values.length - 1];
        }

        boolean contains(int money) {
            if (!isRanged()) {
                for (int value : values) {
                    if (money == value) {
                        return true;
                    }
                }
                return false;
            }

            return money >= minMoney && money <= maxMoney;
        }

        boolean inRange(int money) {
            return money >= minMoney && money <= maxMoney;
        }

        private boolean isRanged() {
            // Any hyphen makes the amounts a continuous range; otherwise they are discrete values.
            return text.contains("-");
        }

        final int maxFor(int money) {
            return (money > maxMoney || money < minMoney) ? -1 : maxMoney;
        }

        final int ceilingFor(int money) {
            // Discrete case: values 10,30,50 give 30 for 25 and -1 for 60. Ranged case: any amount
            // up to the maximum is kept as is.
            if (money >= minMoney) {
                if (!isRanged()) {
                    for (int value : values) {
                        if (money <= value) {
                            return value;
                        }
                    }
                } else if (money <= maxMoney) {
                    return Math.max(minMoney, money);
                }
                return -1;
            }

            // below the minimum, round up to it
            return minMoney;
        }
    }
}
