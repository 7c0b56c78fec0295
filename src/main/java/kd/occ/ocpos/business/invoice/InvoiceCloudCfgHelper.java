/*
 * Looks up the invoice-cloud connection settings for a store from the ocdbd_invoicecloudcfg entity
 * and packs them into an InvoiceConfig. getInvoiceConfig first tries an enabled record with status
 * AUDIT and controltype "0", which is not tied to any branch. Only when none exists does it fall
 * back to an enabled record with status AUDIT and controltype "2" whose tree entry lists the given
 * branch as applicable. Both queries select the same columns, which getQuerySelectColNames joins
 * into one comma-separated string.
 */
package kd.occ.ocpos.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.common.vo.InvoiceConfig;

/**
 *@Description：发票云配置帮助类
 */

public class InvoiceCloudCfgHelper {

    private static final String AUDIT = "C";
    /**
     * Column list shared by both queries; every key later read from the loaded object must appear
     * here.
     */
    private static final String[] colNames = new String[] {
            "clientId", "clientsecret", "aeskey", "controltype", "invoicecloudurl"
    };


    /**
     * Returns null when neither the branch-independent query nor the branch query finds a record,
     * so callers must check for null before reading the config.
     */
    public static InvoiceConfig getInvoiceConfig(Object orgId, Object branchId) {
        InvoiceConfig invoiceCfg = null;
        // 全店适用
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("controltype", "=", "0");
        QFilter filter3 = new QFilter("status", "=", AUDIT);
        QFilter[] invoiceFilters = new QFilter[] { filter1, filter2, filter3 };
        DynamicObject invoiceCfgForAll = BusinessDataServiceHelper.loadSingle(
                "ocdbd_invoicecloudcfg", getQuerySelectColNames(colNames), invoiceFilters);
        // The branch-independent settings take precedence; the branch query runs only when that
        // first lookup found nothing.
        if (invoiceCfgForAll == null) {
            // 取所选门店配置信息
            QFilter branchfilter2 = new QFilter("treeentryentity.branch", "=", branchId);
            QFilter branchfilter3 = new QFilter("treeentryentity.isapplicable", "=", "1");
            QFilter branchfilter4 = new QFilter("enable", "=", "1");
            QFilter branchfilter5 = new QFilter("status", "=", AUDIT);
            QFilter branchfilter6 = new QFilter("controltype", "=", "2");
            QFilter[] branchFilters = new QFilter[] { branchfilter2, branchfilter3,
                    branchfilter4, branchfilter5, branchfilter6 };
            DynamicObject invoiceCfgForBranch = BusinessDataServiceHelper.loadSingle(
                    "ocdbd_invoicecloudcfg", getQuerySelectColNames(colNames), branchFilters);
            // When the branch query also finds nothing, invoiceCfg keeps its initial null.
            if (invoiceCfgForBranch != null) {
                invoiceCfg = new InvoiceConfig();
                invoiceCfg.setClientId(invoiceCfgForBranch.getString("clientId"));
                invoiceCfg.setClientSecret(invoiceCfgForBranch.getString("clientsecret"));
                invoiceCfg.setAesKey(invoiceCfgForBranch.getString("aeskey"));
                invoiceCfg.setInvoiceCloudUrl(invoiceCfgForBranch.getString("invoicecloudurl"));
            }
        }
        else {
            invoiceCfg = new InvoiceConfig();
            invoiceCfg.setClientId(invoiceCfgForAll.getString("clientId"));
            invoiceCfg.setClientSecret(invoiceCfgForAll.getString("clientsecret"));
            invoiceCfg.setAesKey(invoiceCfgForAll.getString("aeskey"));
            invoiceCfg.setInvoiceCloudUrl(invoiceCfgForAll.getString("invoicecloudurl"));
        }
        return invoiceCfg;
    }

    /**
     * Appends each name followed by a comma, then drops the last character: {"clientId","aeskey"}
     * becomes "clientId,aeskey," and is trimmed to "clientId,aeskey". An empty array leaves the
     * builder empty and yields "".
     */
    private static String getQuerySelectColNames(String[] colNames) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colNames.length; i++) {
            sb.append(colNames[i]).append(',');
        }
        String result = "";
        if (sb.length() > 0) {
            result = sb.substring(0, sb.length() - 1);
        }
        return result;
    }
}
