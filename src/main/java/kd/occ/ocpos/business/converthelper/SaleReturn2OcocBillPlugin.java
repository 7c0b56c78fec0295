/*
 * Pushes a retail return bill into a target bill and stops the push when the original sales order
 * does not allow it. afterBuildQueryParemeter adds three source fields to the conversion query.
 * afterCreateLink then reads those fields back from the first source row of each target bill and
 * passes them to SaleOrderPushHelper. A non-empty message from the helper aborts the conversion
 * with a KDBizException, so the fields must be added to the query before the link event reads
 * them.
 */
package kd.occ.ocpos.business.converthelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/*************************************************
 * kd.occ.ocpos.business.converthelper
 * @Description: 零售退货单下推转换插件
 * <p>
 */
public class SaleReturn2OcocBillPlugin extends AbstractConvertPlugIn {

    /**
     * The three fields added here are the ones checkIsNeedPush later reads through
     * e.getFldProperties(); dropping one leaves its property lookup without a field to return.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // 增加单据源类型字段的提取
        e.addSrcField("basebilltype");
        // 增加原销售订单单据类型字段提取
        e.addSrcField("srcbillbiztype");
        // 增加原销售订单单据来源字段提取
        e.addSrcField("sourcebillid");
    }


    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 根据目标实体的标识获取实体数据
        ExtendedDataEntity[] billDataEntitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        // 循环实体数据
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject ococBill = billDataEntity.getDataEntity();
            // "ConvertSource" holds the source rows the target bill was built from; a missing or
            // empty list stops the whole conversion instead of skipping this bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            if (srcRows == null || srcRows.size() == 0) {
                throw new KDBizException("零售退货下推失败：未获取源单行数据。");
            }
            // Only the first source row is checked, so when several source rows feed one target
            // bill, the values of the other rows are not examined.
            DynamicObject srcRow = srcRows.get(0);
            String msg = checkIsNeedPush(e, ococBill, srcRow);
            if (StringUtils.isNotEmpty(msg))
                throw new KDBizException(msg);
        }
    }

    /**
     * Reads the three queried fields from the source row and converts the ids to long and the
     * business type to a string. It returns the helper's message, where an empty result means the
     * push may go on.
     */
    private String checkIsNeedPush(AfterCreateLinkEventArgs e, DynamicObject ococBill, DynamicObject srcRow) {
        Object billType = ((DynamicProperty) e.getFldProperties().get("basebilltype")).getValue(srcRow);
        Object srcBizTypeObj = ((DynamicProperty) e.getFldProperties().get("srcbillbiztype")).getValue(srcRow);
        Object sourceBillIdObj = ((DynamicProperty) e.getFldProperties().get("sourcebillid")).getValue(srcRow);
        long billTypeId = CommonUtil.formatObejctToLong(billType);
        String srcBizType = CommonUtil.formatStringToEmpty(srcBizTypeObj);
        long sourceBillId = CommonUtil.formatObejctToLong(sourceBillIdObj);
        String msg = SaleOrderPushHelper.checkSaleOrderAllowPushOcocBill(billTypeId, srcBizType, sourceBillId);
        return msg;
    }
}
