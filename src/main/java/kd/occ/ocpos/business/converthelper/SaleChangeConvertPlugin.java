/*
 * Convert plugin that runs after a push from a sales exchange bill creates its target bills. It
 * passes each target bill and its goodsentryentity rows to SaleOrderPushHelper to update the
 * send-ticket-point entries.
 */
package kd.occ.ocpos.business.converthelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;

/**
 * @Description: 销售换货单 转 其他业务单据 的下推营销券信息
 */
public class SaleChangeConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        //取得目标数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main entity are handled.
        ExtendedDataEntity[] billDataEntities =
                entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            // 取单据体
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
            // Bills without goodsentryentity rows are skipped, so the helper always receives a
            // non-empty collection.
            if(CollectionUtils.isEmpty(entryEntity)){
                continue;
            }
            SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(dataEntity,entryEntity);
        }
    }
}
