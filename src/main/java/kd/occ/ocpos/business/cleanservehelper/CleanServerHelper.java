/*
 * Backs the cleaning-service pages by listing ocpos_cleaning bill ids for a user and service type,
 * filtered by a status code, and by recording a customer's evaluation on one bill.
 * addServeEvaluate first calls queryServeEvaluateStatus to find the enabled ocpos_evaluate setting
 * for the bill's service type. It then turns the chosen option positions into an average score and
 * saves the bill with status E. The class keeps no state apart from its logger.
 */
package kd.occ.ocpos.business.cleanservehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

public class CleanServerHelper {

    private static final Log LOGGER = LogFactory.getLog(CleanServerHelper.class);

    public static List<Long> queryCleanServeList(Map<String, Object> dataMap) {

        // Both paging keys are required; they are read through String.valueOf, so an Integer or a
        // numeric string both parse, and other text throws NumberFormatException.
        Object pageIndexObj = dataMap.get("pageIndex"), pageSizeObj = dataMap.get("pageSize");
        if (pageIndexObj == null || pageSizeObj == null) {
            throw new KDBizException("分页参数错误！");
        }
        int pageIndex = Integer.parseInt(String.valueOf(pageIndexObj));
        int pageSize = Integer.parseInt(String.valueOf(pageSizeObj));
        QFilter qFilter = CleanServerHelper.buildCleanServeListQfilter(dataMap);

        DynamicObject[] cleanServices;
        // A pageSize of zero or below skips paging and loads every matching bill; either way only
        // the id field is loaded, and rows come newest id first.
        if (pageSize > 0) {
            cleanServices = BusinessDataServiceHelper.load("ocpos_cleaning", "id", qFilter.toArray(), "id desc", pageIndex,
                    pageSize);
        } else {
            cleanServices = BusinessDataServiceHelper.load("ocpos_cleaning", "id", qFilter.toArray(), "id desc");
        }

        List<Long> result = new ArrayList<Long>(cleanServices.length);
        for (DynamicObject cleanService : cleanServices) {
            result.add(cleanService.getLong("id"));
        }
        return result;
    }

    /**
     * Returns the id of an enabled, status-C evaluation setting for the bill's service type, or 0
     * when none exists, which addServeEvaluate treats as no setting.
     */
    public static long queryServeEvaluateStatus(long cleanServeId) {

        DynamicObject cleanServe = BusinessDataServiceHelper.loadSingle(cleanServeId,
                "ocpos_cleaning");
        String servicetype = cleanServe.getString("servicetype");
        // 查询有效的已提交的服务设置单
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("servicetype", "=", servicetype);
        if (QueryServiceHelper.exists("ocpos_evaluate", qFilter.toArray())) {
            DynamicObject dyo =
                    QueryServiceHelper.queryOne("ocpos_evaluate", "id", qFilter.toArray());
            return dyo.getLong("id");
        }
        return 0;
    }

    public static Boolean addServeEvaluate(long cleanServeId, List<Integer> averageScores) {

        DynamicObject cleanServe = BusinessDataServiceHelper.loadSingle(cleanServeId,
                "ocpos_cleaning");
        // A bill already at status E is left untouched, so a second evaluation changes nothing and
        // returns false.
        if ("E".equals(cleanServe.get("billstatus"))) {
            LOGGER.info("该单据已被评价，反写失败。");
            return false;
        }
        long evaluateId = CleanServerHelper.queryServeEvaluateStatus(cleanServeId);
        if (evaluateId != 0) {
            DynamicObject serveEvaluate =
                    BusinessDataServiceHelper.loadSingle(evaluateId, "ocpos_evaluate");
            DynamicObjectCollection entryentity =
                    serveEvaluate.getDynamicObjectCollection("entryentity");
            BigDecimal averageScore;// 项目平均分
            BigDecimal sumAverageScore = BigDecimal.ZERO;// 总平均分
            // averageScores must hold one value per entry row, in the same order as entryentity.
            if (averageScores.size() != entryentity.size()) {
                LOGGER.info("参数个数异常，反写失败。");
                return false;
            }
            int index = 0;
            for (DynamicObject dyo : entryentity) {
                // Each value is a 1-based position into that entry's subentryentity options, hence
                // the minus one, and a value of 0 or past the option count throws an index
                // exception; e.g. scores [3, 1] that pick customscore 80 and 95 sum to 175.
                averageScore = dyo.getDynamicObjectCollection("subentryentity")
                        .get(averageScores.get(index) - 1).getBigDecimal("customscore");
                sumAverageScore = sumAverageScore.add(averageScore);
                index++;
            }
            // The sum is divided by the entry count to 2 decimals, half up, so 175 over 2 entries
            // stores 87.50.
            cleanServe.set("averagescore",
                    sumAverageScore.divide(new BigDecimal(entryentity.size()), 2, BigDecimal.ROUND_HALF_UP));
            cleanServe.set("billstatus", "E");// 评价
            cleanServe.set("evaluatedate", TimeServiceHelper.now());
            SaveServiceHelper.update(cleanServe);
            return true;
        }
        LOGGER.info("未找到对应的服务评价设置单，反写失败。");
        return false;
    }

    // 查询清洁服务列表-构建QFilter
    private static QFilter buildCleanServeListQfilter(Map<String, Object> dataMap) {

        Object user = dataMap.get("user"), servicetype = dataMap.get("servicetype");
        // The billstatus key must be present, because toString is called on it directly.
        String billstatus = dataMap.get("billstatus").toString();

        QFilter qFilter = new QFilter("user", "=", user);
        qFilter.and("servicetype", "=", servicetype);
        // The incoming code does not equal the stored status: A adds no status condition, B
        // matches stored A or B, and C matches stored D.
        switch (billstatus) {
            case "A":
                break;
            case "B":
                QFilter filter1 = new QFilter("billstatus", "=", "A");
                filter1.or("billstatus", "=", "B");
                qFilter.and(filter1);
                break;
            case "C":
                QFilter filter = new QFilter("billstatus", "=", "D");
                qFilter.and(filter);
                break;
            default:
                // Any other code returns F7Utils.getEveFalseFilter instead of the built filter, so
                // the user and service type conditions are dropped as well.
                return F7Utils.getEveFalseFilter();
        }
        return qFilter;
    }
}
