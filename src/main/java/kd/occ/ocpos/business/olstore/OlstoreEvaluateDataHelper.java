/*
 * Builds one evaluation record from a caller-supplied map, saves it, and reports the outcome as a
 * result map.
 */
package kd.occ.ocpos.business.olstore;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 线上评价 - 公共类(ocpos_evaluatedata)
 */
public class OlstoreEvaluateDataHelper {
    /**
     * 添加评价数据
     */
    public static Map<String, Object> addEvaluateData(Map<String, Object> dataMap) {
        // Fields are copied from dataMap under the same keys, so a missing key is stored as null.
        // enable is forced to "1" and evaluatetime is the server's current time.
        Map<String, Object> resultMap = new HashMap<>(10);
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("ocpos_evaluatedata");
        dataEntity.set("billno", dataMap.get("billno"));
        dataEntity.set("spuid", dataMap.get("spuid"));
        dataEntity.set("itemid", dataMap.get("itemid"));
        dataEntity.set("score", dataMap.get("score"));
        dataEntity.set("starlevel", dataMap.get("starlevel"));
        dataEntity.set("description", dataMap.get("description"));
        dataEntity.set("evaluatedesc", dataMap.get("evaluatedesc"));
        dataEntity.set("member", dataMap.get("member"));
        dataEntity.set("isanonymity", dataMap.get("isanonymity"));
        dataEntity.set("issyssubmit", dataMap.get("issyssubmit"));
        dataEntity.set("storeid", dataMap.get("storeid"));
        dataEntity.set("enable", "1");
        dataEntity.set("evaluatetime", TimeServiceHelper.now());

        Object[] objectIds = SaveServiceHelper.save(new DynamicObject[]{dataEntity}, OperateOption.create());

        // On success the map holds success=true and billId, the first id returned by the save. If
        // the save returns no ids, the map holds success=false and an error message.
        if(objectIds != null && objectIds.length > 0){
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("billId", objectIds[0]);
        }else {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("error", "数据保存失败。");
        }

        return resultMap;
    }
}
