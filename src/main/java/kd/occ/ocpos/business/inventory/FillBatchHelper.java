/*
 * Copies the value in the focused cell of an entry grid's current row down into the empty cells of
 * that column in the later rows. batchFill first checks the focus and the value, then walks the
 * rows below. Listed fields are copied directly. Owner and keeper fields are copied only where the
 * row's matching type field equals the current row's, and location only where that row's warehouse
 * lists the location. Any other field stops with a tip notification.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataPropEdit;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 批量填充帮助类
 */

public class FillBatchHelper {
	/**
	 * Columns copied with no extra check. Location and the owner and keeper columns are handled by
	 * their own branches in batchFill.
	 */
	private static final String[] needFillFields = {"taxrateid", "inorg", "outorg", "project", "invstatus", "invtype","ownertype", "keepertype", "outinvstatus",
			"outinvtype", "outownertype", "warehouse", "qty"};

	public static void batchFill(IFormView view) {
		batchFill(view, "entryentity", needFillFields);
	}

	public static void batchFill(IFormView view, String entryName, String[] needFillFields) {

		IDataModel model = view.getModel();

		int currentRow = model.getEntryCurrentRowIndex(entryName);
		EntryGrid entryGrid = (EntryGrid) view.getControl(entryName);
		String selKey = entryGrid.getEntryState().getFocusField();
		entryGrid.getEntryState().get(selKey);
		Control control = view.getControl(selKey);
		if (control instanceof BasedataPropEdit) {
			NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("选中的字段不支持批量填充。",
					"FillBatchHelper_3", "occ-ocpos-business", new Object[0]), view);
			return;
		}
		// A row index of -1 means there is no current row. A blank, "0" or "seq" focus key means
		// no real data cell is focused.
		if(currentRow == -1 || CommonUtils.isNull(selKey) || "0".equals(selKey) || "seq".equals(selKey)){
			NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请选择单元格！",
					"FillBatchHelper_0", "occ-ocpos-business", new Object[0]), view);
			return;
		}

		// 单据体为当前所选值
		Object selValue = model.getValue(selKey, currentRow);
		if(CommonUtils.isNull(selValue)){
			NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请正确选择值填充！",
					"FillBatchHelper_1", "occ-ocpos-business", new Object[0]), view);
			return;
		}
		// 单据体行数
		int rowCount = model.getEntryRowCount(entryName);

		List<String> needFillFieldList = Arrays.asList(needFillFields);

		// Only rows below the current one are touched, so rows above keep their values.
		for (int i = currentRow + 1; i < rowCount; i++){
			Object object = model.getValue(selKey, i);
			// A cell counts as empty when it is blank, a BigDecimal equal to zero at any scale
			// (0.00 as well, since compareTo ignores scale), or an Integer 0. Non-empty cells are
			// never overwritten.
			boolean isFill = StringUtils.isBlank(object)
					|| (object instanceof BigDecimal && ((BigDecimal) object).compareTo(BigDecimal.ZERO) == 0 )
					|| (object instanceof Integer && "0".equals(String.valueOf(object)));
			if (isFill) {

				DynamicObject warehouse = null;
				// 进出字段都可填充
				if(needFillFieldList.contains(selKey)){
					model.setValue(selKey, selValue, i);
				}else if("location".equals(selKey)){
					warehouse = (DynamicObject)model.getValue("warehouse", i);
					fillLocationCell(view, entryName, warehouse, selValue, i);
				} else if("owner".equals(selKey)){
					 boolean needFill=isNeedFillByType(model, "ownertype", i,currentRow);
					 if (needFill) {
						 model.setValue(selKey, selValue, i);
					 }
				}else if("keeper".equals(selKey)){
					boolean needFill=isNeedFillByType(model, "keepertype", i,currentRow);
					if (needFill) {
						model.setValue(selKey, selValue, i);
					}
				}else if("outowner".equals(selKey)){
					boolean needFill=isNeedFillByType(model, "outownertype", i,currentRow);
					if (needFill) {
						model.setValue(selKey, selValue, i);
					}
				}else if("outkeeper".equals(selKey)){
					boolean needFill=isNeedFillByType(model, "outkeepertype", i,currentRow);
					if (needFill) {
						model.setValue(selKey, selValue, i);
					}
				}else{
					// Any other field aborts at the first empty row found. No message appears when
					// every later cell already has a value.
					String name = model.getProperty(selKey).getDisplayName().getLocaleValue();
					NotificationUtil.showDefaultTipNotify(
							ResManager.loadKDString(name + "不支持批量填充。",
									"FillBatchHelper_2", "scmc-im-business", new Object[0]),
							view);
					return;
				}
			}
		}
	}

	/**
	 * Returns true only when both rows have a non-null type and the two are equal. For example,
	 * with current ownertype bos_org and target ownertype bd_customer it returns false, so the
	 * owner cell stays empty.
	 */
	private static boolean isNeedFillByType(IDataModel model, String field,int fillRow, int curRow ) {
		boolean needFill=false;
		Object ownerType = model.getValue(field, fillRow);
		Object curOwnerType = model.getValue(field, curRow);
		if (ownerType == null || curOwnerType == null) {
			return needFill;
		}
		if (ownerType.equals(curOwnerType)) {
			needFill = true;
		}
		return needFill;
	}

	private static void fillLocationCell(IFormView view, String entryName, DynamicObject warehouse, Object value, int index) {
		if (CommonUtils.isNull(warehouse)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid)view.getControl(entryName);
		// Writes to the grid's focus field, which on the location path of batchFill is location.
		String selKey = entryGrid.getEntryState().getFocusField();
		DynamicObjectCollection lotsCol = warehouse.getDynamicObjectCollection("entryentity");
		for(DynamicObject lots : lotsCol){
			DynamicObject location = lots.getDynamicObject("location");
			// Fills at most once, on the first warehouse entry whose location primary key equals
			// the copied value's. A null warehouse has already returned with no fill.
			if(Objects.equals(((DynamicObject) value).getPkValue(), location.getPkValue())){
				view.getModel().setValue(selKey, value, index);
				break;
			}
		}
	}


}
