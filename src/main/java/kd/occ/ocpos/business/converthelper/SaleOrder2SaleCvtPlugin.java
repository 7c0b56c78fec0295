/*
 * For business delivery bills pushed directly from a POS retail sale order, first runs the base
 * afterCreateLink. It then passes each target bill of the main type that has goods entries to
 * SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys. Bills without goods entries are left
 * unchanged.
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
 * @description: POS零售开单直接下推业务发货插件
 */
public class SaleOrder2SaleCvtPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        // The base handling runs first, so the helper below sees each bill as the base class left
        // it.
        super.afterCreateLink(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] billDataEntitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            //执行售单下推后的业务
            SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(dataEntity, entryEntity);
        }
    }
}
