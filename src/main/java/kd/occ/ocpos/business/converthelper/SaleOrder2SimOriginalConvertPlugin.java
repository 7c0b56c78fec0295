/*
 * After sale orders are converted into original bills, sends each target bill to a business
 * service, which returns a converted copy. From that copy the bill gets the seller name, tax
 * number, bank, address and a jqbh value. The copy's goods item rows are then matched to the
 * bill's rows by primary key, and the tax-rate code, short name and goods code are copied across.
 * getNewDataEntity must run before the header copy, because it both makes the service call and
 * sets jqbh.
 */
package kd.occ.ocpos.business.converthelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

public class SaleOrder2SimOriginalConvertPlugin extends AbstractConvertPlugIn {


    private static final String F_salername                   = "salername";         //销方名称
    private static final String F_salertaxno                  = "salertaxno";        //销方税号
    private static final String F_salerbank                   = "salerbank";         //销方银行
    private static final String F_saleraddr                   = "saleraddr";         //销方地址


    private static final String E_sim_original_bill_item      = "sim_original_bill_item";         // 原始单据商品明细


    private static final String EF_taxratecodeid              = "taxratecodeid";         // 税收分类编码
    private static final String EF_goodssimplename            = "goodssimplename";         // 商品简称
    private static final String EF_goodscode                  = "goodscode";         //商品编码



    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] billDataEntitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();

            // A null result leaves the bill untouched, including jqbh and all item rows.
            DynamicObject newDataEntity=getNewDataEntity(dataEntity);

            if(newDataEntity!=null){
                dataEntity.set("salername",newDataEntity.getString("salername"));
                dataEntity.set("salertaxno",newDataEntity.getString("salertaxno"));
                dataEntity.set("salerbank",newDataEntity.getString("salerbank"));
                dataEntity.set("saleraddr",newDataEntity.getString("saleraddr"));

                DynamicObjectCollection newGoodsItems = newDataEntity.getDynamicObjectCollection(E_sim_original_bill_item);
                // Skipping here only skips the item matching for this bill; the header fields
                // already copied stay set.
                if (CollectionUtils.isEmpty(newGoodsItems)) {
                    continue;
                }
                DynamicObjectCollection goodsItems = dataEntity.getDynamicObjectCollection(E_sim_original_bill_item);
                if (CollectionUtils.isEmpty(goodsItems)) {
                    continue;
                }
                for (DynamicObject newGoodsItem : newGoodsItems) {
                    // Each returned item is looked up by a linear scan of the bill's rows, and the
                    // first row with an equal primary key wins. Returned items with no matching
                    // row are ignored, and bill rows with no counterpart keep their own values.
                    DynamicObject matchDo = (DynamicObject) goodsItems.stream()
                            .filter(c -> DynamicObjectUtil.getPkValue(c).equals(DynamicObjectUtil.getPkValue(newGoodsItem)))
                            .findFirst().orElse(null);
                    if (matchDo == null) {
                        continue;
                    }
                    matchDo.set(EF_taxratecodeid, newGoodsItem.get(EF_taxratecodeid));
                    matchDo.set(EF_goodssimplename, newGoodsItem.get(EF_goodssimplename));
                    matchDo.set(EF_goodscode, newGoodsItem.get(EF_goodscode));
                }
            }

        }
    }

    private DynamicObject getNewDataEntity(DynamicObject dataEntity) {
        // Invokes originalBillBotpConvert of OBBotpConvertServiceImpl through
        // DispatchServiceHelper, passing the bill itself as the only argument, and casts the
        // result to a DynamicObject.
        DynamicObject newDataEntity= (DynamicObject) DispatchServiceHelper.invokeBizService("imc", "sim", "OBBotpConvertServiceImpl", "originalBillBotpConvert",
                new Object[]{dataEntity});

        if (newDataEntity != null) {
            dataEntity.set(JQBH,newDataEntity.get(JQBH));
        }

        return newDataEntity;
    }

    /**
     * Field key of the value copied from the service result onto the bill header before any other
     * field.
     */
    public static final String JQBH             = "jqbh";



}
