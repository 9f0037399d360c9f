// Stand-in for the security SDK's DataReportResult (com.alipay.tscenter.biz.rpc.report.general.model),
// which no registry serves: only the members that the code uses.
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
    public boolean success;
    public String resultCode;
}
