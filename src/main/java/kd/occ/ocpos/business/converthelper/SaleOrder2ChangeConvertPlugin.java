/*
 * After the conversion links each target bill to its source sale order, walks the target bills of
 * the main entity type and skips any that have no goods entries. For each remaining bill it may
 * copy an order source taken from the conversion's custom parameter. It then passes the bill and
 * its goods entries to SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys.
 */
package kd.occ.ocpos.business.converthelper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;

/**
* @description  售单 换货
*/
public class SaleOrder2ChangeConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e){
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] billDataEntities = entitySet.FindByEntityKey(getTgtMainType().toString());

        for(ExtendedDataEntity billDataEntity : billDataEntities){
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }

            // The variables come from the conversion option, not from the bill, so every bill in
            // this batch reads the same customparam value.
            Map<String,String> optionMap = getOption().getVariables();
            //根据自定义参数设置订单来源
            String paramStr = optionMap.get("customparam");
            if(StringUtils.isNotEmpty(paramStr)){
                JSONObject paramJson = JSONObject.parseObject(paramStr);
                String orderSource = paramJson.getString("ordersource");
                // Only D or E, compared without regard to case, is written; any other or missing
                // ordersource leaves the bill's own value as the conversion set it.
                if(StringUtils.equalsIgnoreCase(orderSource,"D") || StringUtils.equalsIgnoreCase(orderSource,"E")){
                    dataEntity.set("ordersource",orderSource);
                }
            }
            //执行售单下推后的业务
            SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(dataEntity, entryEntity);
        }
    }
}
