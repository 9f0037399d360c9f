/*
 * Runnable that uploads static device data through the manager's RPC client and stores the outcome
 * in the static DataReportManager.result.
 */
package cn.m4399.single;

import android.util.Log;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/**
 * <pre>
 *     设备静态数据上报任务
 * </pre>
 */
final class StaticDataReportTask implements Runnable {

    final DataReportManager manager;

    StaticDataReportTask(DataReportManager manager, DataReportRequest request) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            DataReportManager.result = manager.rpcClient.uploadStaticData();
        } catch (Throwable e) {
            DataReportManager.result = new DataReportResult();
            DataReportManager.result.success = false;
            // Any Throwable, errors included, becomes a failed result whose resultCode carries the
            // stack trace, so result is set whether or not the upload succeeds.
            DataReportManager.result.resultCode = "static data rpc upload error, " + Log.getStackTraceString(e);
        }
    }
}
