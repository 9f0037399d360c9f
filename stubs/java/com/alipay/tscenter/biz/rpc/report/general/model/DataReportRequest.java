// Stand-in for the security SDK's DataReportRequest (com.alipay.tscenter.biz.rpc.report.general.model),
// which no registry serves: StaticDataReportTask only names the type.
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportRequest {
}
