/*
 * Checks an order line's final-payment scale against a balance policy when the line is not a
 * presale item. finalpaymentScaleAboutFieldChanged first picks a confirm callback id from the
 * changed field, or from the save, submit or settle key. checkIsEnableFinalPolicy then reads the
 * branch's switch and, for a positive scale, packs the line's branch, goods, brand, class list,
 * amount and scale into a JSON parameter for matchGoodsBalancePolicy. That method looks up one
 * policy row through matchBalancePolicy and turns it into a PolicyVo code and message. Codes 1 and
 * 3 come back as a blocking tip, while code 2 opens a Yes/No confirm and caches the field's old
 * value.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.occ.ocpos.common.vo.PolicyVo;

/**
 * 尾款政策帮助类
 */
public class SaleOrderBalancePolicyHelper {
	private static final String BOOK_POLICY_QUERY_FIELD = "id,controlmethod,settingrule,treeentryentity.branch,treeentryentity.isapply,entity.goodsid,entity.goodsbrandid,entity.itemclassid,entity.controlmode,entity.balancescale,entity.balanceamount";
	/**
	 * Callback id given to the confirm dialog raised by a final payment change; the save, submit
	 * and settle keys are passed through as their own callback ids.
	 */
	private static final String KEY_FINALPAYMENT_TIP_CALLBACK = "finalPaymentChange";
	private static final String KEY_FINALPAYMENTSCALE_TIP_CALLBACK = "finalPaymentScaleChange";
	private static final String KEY_CHECKPOLICY_CALLBACK_SAVE = "checkpolicy_callback_save";
	private static final String KEY_CHECKPOLICY_CALLBACK_SUBMIT = "checkpolicy_callback_submit";
	private static final String KEY_CHECKPOLICY_CALLBACK_SETTLE = "checkpolicy_callback_settle";

	/**
	 * 尾款比例及尾款金额变更后校验尾款政策
	 * 
	 * @param view
	 * @param dataEntity
	 * @param entryItem
	 * @param fieldKey
	 * @param mustBalamount
	 * @param depositScale
	 */
	public static String finalpaymentScaleAboutFieldChanged(IFormView view, DynamicObject dataEntity,
			DynamicObject entryItem, String fieldKey, BigDecimal mustBalamount, BigDecimal depositScale) {
		// An empty return means nothing blocks the change; presale lines and unknown field keys
		// return it at once.
		String tip = "";
		boolean isBook = entryItem.getBoolean("isbook");
		if (isBook) {// 预售商品走定金政策
			return tip;
		}
		String callBackId = "";
		switch (fieldKey) {
		// 尾款变更校验
		case "finalpayment":
			callBackId = KEY_FINALPAYMENT_TIP_CALLBACK;
			break;
		// 尾款比例校验
		case "finalpaymentscale":
			callBackId = KEY_FINALPAYMENTSCALE_TIP_CALLBACK;
			break;
		// 保存、提交、结算时校验尾款政策
		case "checkpolicy_callback_save":
		case "checkpolicy_callback_submit":
		case "checkpolicy_callback_settle":
			// For save, submit and settle, the key itself becomes the callback id and the scale
			// field is the one checked, so the old value cached below is read from
			// finalpaymentscale.
			callBackId = fieldKey;
			fieldKey = "finalpaymentscale";
			break;
		default:
			return tip;
		}

		// The depositScale argument is used as the final-payment scale; a null result means the
		// switch is off or the scale is not positive, and the tip stays empty.
		PolicyVo balancePolicyVo = checkIsEnableFinalPolicy(dataEntity, entryItem, mustBalamount, depositScale);
		if (balancePolicyVo != null) {
			// A PolicyVo whose code is unset falls through both branches and leaves the tip empty;
			// this happens when the scale is within the policy or the control mode is neither 1
			// nor 2.
			String code = balancePolicyVo.getCode();
			if (StringUtils.equals(code, "1") || StringUtils.equals(code, "3")) {// 阻断提交
				tip = balancePolicyVo.getErrMsg();
			} else if (StringUtils.equals(code, "2")) {// 提示可继续
				BigDecimal oldValue = entryItem.getBigDecimal(fieldKey);
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(callBackId);
				view.showConfirm(balancePolicyVo.getErrMsg(), MessageBoxOptions.YesNo, callBackListener);
				// Keeps the pre-change value under PageCache_ plus the field key, for example
				// PageCache_finalpaymentscale for save, submit and settle checks.
				view.getPageCache().put("PageCache_" + fieldKey, oldValue.toString());
			}
		}
		return tip;
	}

	/**
	 * 校验尾款政策开关是否开启
	 * 
	 * @param dataEntity
	 * @param entryItem
	 * @param balamount         品牌尾款额度
	 * @param finalPaymentScale 尾款比例
	 * @return
	 */
	private static PolicyVo checkIsEnableFinalPolicy(DynamicObject dataEntity, DynamicObject entryItem,
			BigDecimal balamount, BigDecimal finalPaymentScale) {
		PolicyVo balancePolicyVo = null;
		long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("bizorgid"));
		long branchId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("salebranchid"));
		long goodsId = DynamicObjectUtils.getPkValue(entryItem.getDynamicObject("goodsid"));
		long goodsBrandId = DynamicObjectUtils.getPkValue(entryItem.getDynamicObject("brand"));
		// Class ids are looked up from the goods id so that a class-rule policy can match even
		// when no goods or brand rule does.
		List<Object> goodsClassIds = ItemClassUtil.queryClassList(goodsId);
		boolean checkIsEnable = CommonUtil
				.formatObjectToBoolean(SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenablebalancepolicy"));
		// Only a positive scale is checked: with the switch on, a zero scale yields null, so no
		// policy is looked up and no code 3 block occurs.
		if (checkIsEnable && finalPaymentScale.compareTo(BigDecimal.ZERO) > 0) {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("branch", branchId);// 组织分公司id
			jsonParam.put("goodsid", goodsId);// 商品id
			jsonParam.put("goodsbrandid", goodsBrandId);// 商品品牌id
			jsonParam.put("itemclassid", goodsClassIds);// 商品分类id
			jsonParam.put("balanceamount", balamount);// 品牌尾款额度
			jsonParam.put("balancescale", finalPaymentScale);// 尾款比例
			balancePolicyVo = matchGoodsBalancePolicy(jsonParam);
		}
		return balancePolicyVo;
	}

	/**
	 * 尾款政策校验
	 * 
	 * @param jsonParam
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static PolicyVo matchGoodsBalancePolicy(JSONObject jsonParam) {
		PolicyVo balancePolicyVo = new PolicyVo();
		long branchId = jsonParam.getLongValue("branch");
		long goodsId = jsonParam.getLongValue("goodsid");
		long goodsBrandId = jsonParam.getLongValue("goodsbrandid");
		// Class ids arrive as a raw list; matchBalancePolicy converts each entry to a long through
		// its string form.
		List<Object> goodsClassIds = (List<Object>) jsonParam.getObject("itemclassid", List.class); // 商品分类
		BigDecimal finalPaymentScale = jsonParam.getBigDecimal("balancescale");// 尾款比例
		BigDecimal balamount = jsonParam.getBigDecimal("balanceamount");// 品牌尾款额度

		DynamicObject balancePolicy = matchBalancePolicy(branchId, goodsId, goodsBrandId, goodsClassIds);
		if (balancePolicy != null) {
			String controlMode = balancePolicy.getString("entity.controlmode");// 尾款控制方式：禁止提交/提示可继续
			BigDecimal policyFinalScale = balancePolicy.getBigDecimal("entity.balancescale");// 尾款比例
			// Only a scale strictly above the policy scale is reported; an equal or lower scale
			// leaves the PolicyVo without a code. Example: a policy scale of 30 and a balance
			// amount of 1000 give 1000*30/100 = 300.00 as the highest balance, shown when the
			// input scale is 35.
			if (finalPaymentScale.compareTo(policyFinalScale) > 0) {
				BigDecimal balanceAmount = balamount.multiply(policyFinalScale).divide(new BigDecimal(100), 2,
						RoundingMode.HALF_UP);
				if (StringUtils.equals(controlMode, "1")) {// 禁止提交，阻断交易
					balancePolicyVo.setCode(controlMode);
					balancePolicyVo.setErrMsg(String.format("尾款大于控制策略，根据策略尾款计算最高尾款金额为%s元，请重新输入尾款", balanceAmount));

				} else if (StringUtils.equals(controlMode, "2")) {// 提示可继续
					balancePolicyVo.setCode(controlMode);
					balancePolicyVo.setErrMsg(String.format("尾款大于控制策略，根据策略尾款计算最高尾款金额为%s元，是否继续", balanceAmount));
				}
			}
		} else {// 没有匹配到尾款政策，禁止继续
			// Code 3 means no policy was found, and the caller blocks on it the same way as code
			// 1.
			balancePolicyVo.setCode("3");
			balancePolicyVo.setErrMsg("未匹配到尾款策略方案，请配置尾款策略");
			return balancePolicyVo;
		}
		return balancePolicyVo;
	}

	/**
	 * 尾款政策匹配
	 * 
	 * @param branchId      分公司
	 * @param goodsId       商品id
	 * @param goodsBrandId  商品品牌id
	 * @param goodsClassIds 商品分类id
	 * @return
	 */
	public static DynamicObject matchBalancePolicy(Long branchId, Long goodsId, Long goodsBrandId,
			List<Object> goodsClassIds) {
		// Throws only when the goods and brand ids are both missing (0) and the class list is empty.
		if (goodsId <= 0 && goodsBrandId <= 0 && CollectionUtils.isEmpty(goodsClassIds)) {
			throw new KDBizException("商品、商品品牌、商品分类不能同时为空。");
		}
		// Only enabled and audited policies count, and each must either apply to all branches
		// (controlmethod 0) or list this branch with isapply set (controlmethod 1).
		QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE);
		filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		QFilter controlMethodAll = new QFilter("controlmethod", "=", "0");// 全部适用
		QFilter controlMethodBranch = new QFilter("controlmethod", "=", "1");// 指定分公司
		controlMethodBranch.and(new QFilter("treeentryentity.branch", "=", branchId));
		controlMethodBranch.and(new QFilter("treeentryentity.isapply", "=", "1"));
		filter.and(controlMethodAll.or(controlMethodBranch));
		// One filter is built for each identifier present: settingrule 1 matches the goods id, 2
		// the brand id and 3 any of the class ids.
		QFilter goodsFilter = null;
		if (goodsId > 0) {
			goodsFilter = new QFilter("settingrule", "=", "1");
			goodsFilter.and(new QFilter("entity.goodsid", "=", goodsId));
		}
		QFilter brandFilter = null;
		if (goodsBrandId > 0) {
			brandFilter = new QFilter("settingrule", "=", "2");
			brandFilter.and(new QFilter("entity.goodsbrandid", "=", goodsBrandId));
		}
		QFilter classFilter = null;
		if (!CollectionUtils.isEmpty(goodsClassIds)) {
			List<Long> longGoodsClassIds = new ArrayList<>(goodsClassIds.size());
			for (Object obj : goodsClassIds) {
				long classId = Long.parseLong(obj.toString());
				longGoodsClassIds.add(classId);
			}
			classFilter = new QFilter("settingrule", "=", "3");
			classFilter.and(new QFilter("entity.itemclassid", "in", longGoodsClassIds));
		}
		// The OR chain starts from the first filter that exists; the guard at the top ensures at
		// least one of the three is present.
		if (goodsFilter != null) {
			filter.and(goodsFilter.or(brandFilter).or(classFilter));
		} else if (brandFilter != null) {
			filter.and(brandFilter.or(classFilter));
		} else {
			filter.and(classFilter);
		}
		String selectFields = "entity.deliveryctrl,entity.controlmode,entity.balancescale";
		// Returns null when no policy matches, which matchGoodsBalancePolicy turns into code 3;
		// otherwise the row carries the entry-level controlmode and balancescale that it reads.
		DynamicObject qureyResult = QueryServiceHelper.queryOne("ocdbd_balancepolicy", selectFields, filter.toArray());
		return qureyResult;
	}

}
