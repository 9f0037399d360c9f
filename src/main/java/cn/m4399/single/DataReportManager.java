/*
 * Uploads the cached device record to the report server through ChannelConfig.post and wraps the
 * reply as a DataReportResult. The manager only owns an RpcClient bound to a context; result is a
 * static slot shared by all instances.
 */
package cn.m4399.single;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     设备静态数据上报：{@link StaticDataReportTask} 把结果放在 result
 * </pre>
 */
final class DataReportManager {
    static DataReportResult result;

    final RpcClient rpcClient;

    DataReportManager(Context context) {
        this.rpcClient = new RpcClient(context);
    }

    static final class RpcClient {
        private final Context context;

        RpcClient(Context context) {
            this.context = context;
        }

        /**
         * Uploads the cached device record; throws when there is none or the call fails.
         */
        DataReportResult uploadStaticData() throws Exception {
            DeviceInfo info = DeviceInfoHolder.getInstance(context);
            Map<String, String> params = new HashMap<String, String>();
            params.put("imei", info.getImei());
            params.put("mac", info.getMac());
            params.put("timestamp", String.valueOf(info.getTimestamp()));
            params.put("imsi", info.getImsi());
            params.put("deviceId", info.getDeviceId());
            // timestamp and checksum go as decimal strings, e.g. a checksum of 42 is sent as "42".
            params.put("checksum", String.valueOf(info.getChecksum()));
            JSONObject json = ChannelConfig.post("static-data-report.html", params);
            DataReportResult result = new DataReportResult();
            // Missing fields read as false and the empty string, so an empty JSON reply counts as
            // a failed report rather than throwing.
            result.success = json.optBoolean("success");
            result.resultCode = json.optString("resultCode");
            return result;
        }
    }
}
