/*
 * Validates and launches serial-number work for the single selected row of a bill's goods entry. A
 * bill plug-in calls beforeHandleSerialNumber from its before-operation hook. That method cancels
 * the operation with a tip unless exactly one row is selected, the row's material is
 * serial-managed and both units are set; for entering or importing, the bill must also be saved
 * and in draft. handleSerialNumber then packs goods, material, base unit, quantity, bill, row and
 * organisation ids into a parameter map, adds the id of any existing bill-serial relation, and
 * opens the enter, import or check form by operation key. Only the enter form also receives an
 * inventory flow code and a business direction derived from the bill's inventory scheme.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * @Description 序列号处理 帮助类
 */
public class SerialNumberHelper {

    /**
     * 序列号状态编码转换为状态值
     * @param number
     * @return
     */
    public static String transferSnStatus(String number) {
        // Maps the five codes snstatus-01 to snstatus-05 to the letters A to E, so snstatus-03
        // gives C; any other code gives null. A null argument throws NullPointerException, because
        // the switch is on a String.
        String snStatus = null;
        switch (number) {
            case "snstatus-01":
                snStatus = "A";
                break;
            case "snstatus-02":
                snStatus = "B";
                break;
            case "snstatus-03":
                snStatus = "C";
                break;
            case "snstatus-04":
                snStatus = "D";
                break;
            case "snstatus-05":
                snStatus = "E";
                break;
            default:
                snStatus = null;
        }
        return snStatus;
    }

    /**
     * 是否启用 序列号管理
     * @param material
     * @return
     */
    public static boolean isEnableSerial(DynamicObject material) {
        return DynamicObjectUtils.getBoolean(material, "enableserial");
    }

    /**
     * 打开 序列号录入 页面
     * @param billPlugIn
     */
    public static void showPageEnterSerialNumber(AbstractBillPlugIn billPlugIn, Map<String, Object> customParams) {
        // The relation form opens as base data in ADDNEW status. When customParams carries
        // billsnrelationid, that id is set as the form's primary key. handleSerialNumber adds this
        // id only when a relation row already exists for the bill row.
        BaseShowParameter showParameter = FormShowUtils.openNewBaseData("录入序列号", "ocpos_billsnrelation",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        Object pkKeyValue = customParams.get("billsnrelationid");
        if (pkKeyValue != null) {
            showParameter.setPkId(pkKeyValue);
        }
        billPlugIn.getView().showForm(showParameter);
    }

    /**
     * 打开 序列号导入 页面
     * @param billPlugIn
     * @param customParams
     */
    public static void showPageImportSerialNumber(AbstractBillPlugIn billPlugIn, Map<String, Object> customParams) {
        FormShowParameter showParameter = FormShowUtils.openNewForm("", "ocpos_importsn", ShowType.Modal,
                OperationStatus.ADDNEW, customParams);
        // A close callback is registered on the bill plug-in under the key ocpos_importsn, so the
        // plug-in is told when the import form closes.
        showParameter.setCloseCallBack(new CloseCallBack(billPlugIn, "ocpos_importsn"));
        billPlugIn.getView().showForm(showParameter);
    }

    /**
     * 打开 检查序列号 页面
     * @param billPlugIn
     * @param customParams
     */
    public static void showPageCheckSerialNumber(AbstractBillPlugIn billPlugIn, Map<String, Object> customParams) {
        // Unlike the import form, no close callback is set here, so the bill plug-in gets no event
        // when this form closes.
        FormShowParameter showParameter = FormShowUtils.openNewForm("", "ocpos_checksn", ShowType.Modal,
                OperationStatus.ADDNEW, customParams);
        billPlugIn.getView().showForm(showParameter);
    }

    /**
     * 序列号处理前检查
     * @param billPlugIn
     * @param e
     */
    public static void beforeHandleSerialNumber(AbstractBillPlugIn billPlugIn, BeforeDoOperationEventArgs e) {
        // Checks run in a fixed order, and each failing check shows a tip and cancels e. The early
        // checks also return at once, so later steps, such as reading the row at the selected
        // index, never run on empty entries or a bad selection.
        IFormView view = billPlugIn.getView();
        IDataModel model = view.getModel();
        DynamicObject billDy = model.getDataEntity(true);
        String entryentity = "entryentity";
        // 检查单据是否维护明细
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(billDy, entryentity);
        if (CollectionUtils.isEmpty(entryEntities)) {
            NotificationUtil.showDefaultTipNotify("请先维护商品明细。", view);
            e.setCancel(true);
            return;
        }

        // 获取选择的单据分录行，检查是否选择了且只选择一条明细
        EntryGrid grid = view.getControl(entryentity);
        int[] selectRows = grid.getSelectRows();
        // Exactly one selected row is required, since the later code reads only selectRows[0]; no
        // selection or several selected rows cancel the operation.
        if (selectRows == null || selectRows.length != 1) {
            NotificationUtil.showDefaultTipNotify("请选中一行分录处理序列号。", view);
            e.setCancel(true);
            return;
        }

        // 获取选中的明细，检查是否启用序列号管理
        DynamicObject entryEntity = entryEntities.get(selectRows[0]);
        DynamicObject material = DynamicObjectUtils.getDynamicObject(entryEntity, "material");
        if (material == null) {
            NotificationUtil.showDefaultTipNotify("当前商品为空，请先选择商品。", view);
            e.setCancel(true);
            return;
        }
        boolean enableSerial = SerialNumberHelper.isEnableSerial(material);
        if (!enableSerial) {
            NotificationUtil.showDefaultTipNotify("当前商品未启用序列号管理，无法处理序列号。", view);
            e.setCancel(true);
            return;
        }

        // 检查数量相关单位
        DynamicObject unit = DynamicObjectUtils.getDynamicObject(entryEntity, "unit");
        DynamicObject baseunit = DynamicObjectUtils.getDynamicObject(entryEntity, "baseunit");
        if (unit == null || baseunit == null) {
            NotificationUtil.showDefaultTipNotify("当前计量单位为空，请先选择计量单位。", view);
            e.setCancel(true);
            return;
        }

        // 获取动作，检查是否是查询序列号，是则直接查询
        FormOperate formOperate = (FormOperate) e.getSource();
        // From here the operation key matters. checksnnumber needs only the material and unit
        // checks above and skips the saved and draft checks, so serial numbers can be checked on
        // unsaved or non-draft bills.
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "checksnnumber")) {
            return;
        }

        // 检查是否保存单据，未保存则不允许添加序列号
        long billPkId = DynamicObjectUtils.getPkValue(billDy);
        // A bill counts as saved only if its primary key is non-zero and it was loaded from the
        // database.
        boolean fromDatabase = billDy.getDataEntityState().getFromDatabase();
        if (billPkId == 0 || !fromDatabase) {
            NotificationUtil.showDefaultTipNotify("当前单据未保存，无法添加序列号。请先保存单据。", view);
            e.setCancel(true);
            return;
        }

        // 检查是否保存分录，未保存则不允许添加序列号
        long entryPkId = DynamicObjectUtils.getPkValue(entryEntity);
        // A zero key marks a row that is not yet saved. This check cancels e but does not return,
        // so the status check below still runs.
        if (entryPkId == 0) {
            NotificationUtil.showDefaultTipNotify("当前分录未保存，无法添加序列号。请先保存单据。", view);
            e.setCancel(true);
        }

        // 检查单据状态，只有暂存状态的单据才能导入或录入 序列号
        String billstatus = DynamicObjectUtils.getString(billDy, "billstatus");
        // Any status other than DRAFT cancels. The tip names entering or importing according to
        // the key; other keys cancel without a tip.
        if (!StringUtils.equals(billstatus, StatusEnum.DRAFT.getValue())) {
            if (StringUtils.equals(operateKey, "entersnnumber")) {
                NotificationUtil.showDefaultTipNotify("只有单据为暂存状态才能录入序列号。", view);
            } else if (StringUtils.equals(operateKey, "importsnnumber")) {
                NotificationUtil.showDefaultTipNotify("只有单据为暂存状态才能导入序列号。", view);
            }
            e.setCancel(true);
        }
    }

    /**
     * 新增，导入，查询 序列号
     * @param billPlugIn
     * @param billDy
     * @param selectEntryDy
     * @param opKey
     */
    public static void handleSerialNumber(AbstractBillPlugIn billPlugIn, DynamicObject billDy,
                                          DynamicObject selectEntryDy, String opKey) {

        // Collects ids from the selected row and the bill into the map handed to the opened form;
        // the capacity of 10 is only an initial size and does not limit the entries.
        Map<String, Object> customParams = new HashMap<>(10);

        // 基本信息
        long goodsId = DynamicObjectUtils.getPkValue(selectEntryDy, "goodsid");
        customParams.put("goods", goodsId);
        long materialId = DynamicObjectUtils.getPkValue(selectEntryDy, "material");
        customParams.put("material", materialId);
        long baseUnitId = DynamicObjectUtils.getPkValue(selectEntryDy, "baseunit");
        // The base unit, not the row's own unit, is sent as unit, so the quantity below is in the
        // same base unit.
        customParams.put("unit", baseUnitId);
        BigDecimal baseqty = DynamicObjectUtils.getBigDecimal(selectEntryDy, "baseqty");
        // intValue drops any fraction, so a base quantity of 3.7 is sent as 3.
        customParams.put("qty", baseqty.intValue());

        // 单据信息
        long billId = DynamicObjectUtils.getPkValue(billDy);
        customParams.put("billid", billId);
        // The bill's entity name is sent as billtype and is also the billtype value in the
        // relation lookup below. billtypeid is the key of the bill's own billtype field.
        String billType = billDy.getDataEntityType().getName();
        customParams.put("billtype", billType);
        long billTypeId = DynamicObjectUtils.getPkValue(billDy, "billtype");
        customParams.put("billtypeid", billTypeId);

        // 分录信息
        long entryId = DynamicObjectUtils.getPkValue(selectEntryDy);
        customParams.put("entryid", entryId);
        // Only the entryentity entry is handled, and the relation filter below uses the same key.
        String entrykey = "entryentity";
        customParams.put("entrykey", entrykey);

        // ocpos_store_delivery bills take their organisation from deliveryorg; every other bill
        // type uses org.
        long invOrg = getBillMainOrgId(billDy, billType);
        customParams.put("invorg", invOrg);

        // 单据已保存或非查询动作时，查询序列号关系，如果存在序列号关系，则携带序列号关系主键信息
        boolean fromDatabase = billDy.getDataEntityState().getFromDatabase();
        // The lookup is skipped only for a check on a bill not loaded from the database. For enter
        // and import, beforeHandleSerialNumber has already required a saved bill.
        if (fromDatabase || !StringUtils.equals("checksnnumber", opKey)) {
            QFilter qfBillType = new QFilter("billtype", "=", billType);
            qfBillType.and("billid", "=", billId);
            qfBillType.and("entrykey", "=", entrykey);
            qfBillType.and("entryid", "=", entryId);
            // A relation row is matched on bill type name, bill id, entry key and entry id, and
            // only its id is fetched. With no match, billsnrelationid stays out of the map and the
            // enter form opens without a primary key.
            DynamicObject snRelation = QueryServiceHelper.queryOne("ocpos_billsnrelation", "id", qfBillType.toArray());
            if (snRelation != null) {
                customParams.put("billsnrelationid", DynamicObjectUtils.getPkValue(snRelation));
            }
        }

        // 打开相应页面
        showSerialNumberPage(billPlugIn, opKey, billDy, customParams);
    }

    /**
     * 根据不同动作 打开不同序列号处理相关页面（录入，导入，检查 序列号）
     *
     * @param billPlugIn
     * @param opKey
     * @param billDy
     * @param customParams
     */
    private static void showSerialNumberPage(AbstractBillPlugIn billPlugIn, String opKey, DynamicObject billDy,
                                             Map<String, Object> customParams) {
        // Unknown operation keys open nothing. Only entersnnumber adds the invflu and direction
        // entries.
        switch (opKey) {
            case "entersnnumber":
                // 携带库存收发类型“invflu”及业务方向“direction”
                Map<String, String> invFluDirecData = getInvFluDirecData(billDy);
                customParams.putAll(invFluDirecData);
                showPageEnterSerialNumber(billPlugIn, customParams);
                break;
            case "importsnnumber":
                showPageImportSerialNumber(billPlugIn, customParams);
                break;
            case "checksnnumber":
                showPageCheckSerialNumber(billPlugIn, customParams);
                break;
            default:
                break;
        }
    }

    /**
     * 根据单据的库存事务及收发类型 计算库存收发类型和业务方向
     * @param billDy
     * @return invFlu（库存收发类型），direction（业务方向）
     */
    private static Map<String, String> getInvFluDirecData(DynamicObject billDy) {
        // invflu is 0 when the bill has no invschemeid or the scheme has no transceivertype;
        // direction then stays null. Otherwise transceiver and bizdirection pick the code.
        // Transceiver 0 gives 1 for direction 0 and 2 otherwise, transceiver 1 gives the reverse,
        // and transceiver 2 gives 3 for direction 0 and 0 otherwise. For example, transceiver 1
        // with direction 1 gives invflu 1. Any other transceiver value leaves invflu null.
        Map<String, String> invFluDirecData = new HashMap<>(2);
        String invFlu = null;
        String bizdirection = null;
        long invSchemeId = DynamicObjectUtils.getLong(billDy, "invschemeid");
        if (invSchemeId == 0) {
            invFlu = "0";
        } else {
            // The scheme is read through the cache with only id and transceivertype, while the
            // transceiver type below is loaded with loadSingle.
            DynamicObject invScheme = BusinessDataServiceHelper
                    .loadSingleFromCache(invSchemeId, "im_invscheme",
                            "id,transceivertype");
            long transReceiveTypeId = DynamicObjectUtils.getPkValue(invScheme, "transceivertype");
            if (transReceiveTypeId == 0) {
                invFlu = "0";
            } else {
                DynamicObject transReceiveType = BusinessDataServiceHelper.
                        loadSingle(transReceiveTypeId, "bd_transceivertype", "transceiver, bizdirection");
                String transceiver = DynamicObjectUtils.getString(transReceiveType, "transceiver");
                bizdirection = DynamicObjectUtils.getString(transReceiveType, "bizdirection");
                switch (transceiver) {
                    case "0":
                        if (StringUtils.equals(bizdirection, "0")) {
                            invFlu = "1";
                        } else {
                            invFlu = "2";
                        }
                        break;
                    case "1":
                        if (StringUtils.equals(bizdirection, "0")) {
                            invFlu = "2";
                        } else {
                            invFlu = "1";
                        }
                        break;
                    case "2":
                        if (StringUtils.equals(bizdirection, "0")) {
                            invFlu = "3";
                        } else {
                            invFlu = "0";
                        }
                        break;
                }
            }
        }
        invFluDirecData.put("invflu", invFlu);
        invFluDirecData.put("direction", bizdirection);
        return invFluDirecData;
    }

    /**
     * 获取不同类型的单据的主组织
     * @param billDy
     * @param billType
     * @return
     */
    private static long getBillMainOrgId(DynamicObject billDy, String billType) {
        long invOrg;
        // Every bill type other than ocpos_store_delivery falls back to org, including a null
        // billType.
        if (StringUtils.equals(billType, "ocpos_store_delivery")) {
            invOrg = DynamicObjectUtils.getPkValue(billDy, "deliveryorg");
        } else {
            invOrg = DynamicObjectUtils.getPkValue(billDy, "org");
        }
        return invOrg;
    }
}
