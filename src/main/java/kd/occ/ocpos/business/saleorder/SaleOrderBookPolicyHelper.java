/*
 * Checks a presale line's deposit scale against a presale policy for its goods, but only for lines
 * marked isbook. depositScaleAboutFieldChanged maps the changed field, or the save, submit or
 * settle key, to a confirm callback id and calls checkIsEnableBookPolicy. When the branch's
 * presale switch is on, that method packs the line's identifiers, amount and scale into JSON for
 * matchBookPolicy. matchBookPolicy loads every enabled, audited policy and walks them in order
 * until one matches both the goods rule and the branch. Codes 1 and 3 are returned as a blocking
 * tip, while code 2 opens a Yes/No confirm and caches the field's old value.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.occ.ocpos.common.vo.PolicyVo;

/**
 * 预售政策帮助类
 */
public class SaleOrderBookPolicyHelper {
	/**
	 * Fields loaded for each policy: the header rule and branch scope, the branch tree entries,
	 * and the goods, brand and class entries with their control mode and deposit scale.
	 */
	private static final String BOOK_POLICY_QUERY_FIELD = "id,controlmethod,settingrule,treeentryentity.branch,treeentryentity.isapply,entity.goodsid,entity.goodsbrandid,entity.itemclassid,entity.controlmode,entity.depositscale";
	private static final String KEY_DEPOSIT_TIP_CALLBACK = "depositChange";
	private static final String KEY_DEPOSITSCALE_TIP_CALLBACK = "depositScaleChange";
	private static final String KEY_CHECKPOLICY_CALLBACK_SAVE = "checkpolicy_callback_save";
	private static final String KEY_CHECKPOLICY_CALLBACK_SUBMIT = "checkpolicy_callback_submit";
	private static final String KEY_CHECKPOLICY_CALLBACK_SETTLE = "checkpolicy_callback_settle";

	
	/**
	 * 定金比例及定金金额变更后校验定金政策
	 * 
	 * @param view
	 * @param dataEntity
	 * @param entryItem
	 * @param fieldKey
	 * @param mustBalamount
	 * @param depositScale
	 */
	public static String depositScaleAboutFieldChanged(IFormView view, DynamicObject dataEntity,
			DynamicObject entryItem, String fieldKey, BigDecimal mustBalamount, BigDecimal depositScale) {
		// An empty return means the change may stand; non-presale lines and unknown field keys
		// return it at once.
		String tip = "";
		boolean isBook = entryItem.getBoolean("isbook");
		if (!isBook) {// 非预售商品走尾款政策
			return tip;
		}
		String callBackId = "";
		switch (fieldKey) {
		// 定金校验
		case "deposit":
			callBackId = KEY_DEPOSIT_TIP_CALLBACK;
			break;
		// 定金比例校验
		case "depositscale":
			callBackId = KEY_DEPOSITSCALE_TIP_CALLBACK;
			break;
		// 保存、提交、结算时校验定金政策
		case "checkpolicy_callback_save":
		case "checkpolicy_callback_submit":
		case "checkpolicy_callback_settle":
			// Save, submit and settle use their own key as the callback id and check the
			// depositscale field, whose old value is cached below.
			callBackId = fieldKey;
			fieldKey = "depositscale";
			break;
		default:
			return tip;
		}

		// The mustBalamount argument becomes the amount from which the minimum deposit is
		// computed.
		PolicyVo policyVo = checkIsEnableBookPolicy(dataEntity, entryItem, mustBalamount, depositScale);
		if (policyVo != null) {
			String code = policyVo.getCode();
			if (StringUtils.equals(code, "1") || StringUtils.equals(code, "3")) {// 阻断提交,不能继续
				tip = policyVo.getErrMsg();
			} else if (StringUtils.equals(code, "2")) {// 提示可继续
				// Caches the pre-change value under PageCache_ plus the field key, for example
				// PageCache_depositscale.
				BigDecimal oldValue = entryItem.getBigDecimal(fieldKey);
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(callBackId);
				view.showConfirm(policyVo.getErrMsg(), MessageBoxOptions.YesNo, callBackListener);
				view.getPageCache().put("PageCache_" + fieldKey, oldValue.toString());
			}
		}
		return tip;
	}

	/**
	 * 校验定金政策开关是否开启
	 * 
	 * @param dataEntity
	 * @param entryItem
	 * @param balAmount    品牌业绩额度
	 * @param depositScale 定金比例
	 * @return
	 */
	private static PolicyVo checkIsEnableBookPolicy(DynamicObject dataEntity, DynamicObject entryItem, BigDecimal balAmount,
			BigDecimal depositScale) {
		PolicyVo policyVo = null;
		// 校验预售政策开关
		long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("bizorgid"));
		long branchId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("salebranchid"));
		long goodsId = DynamicObjectUtils.getPkValue(entryItem.getDynamicObject("goodsid"));
		long goodsBrand = DynamicObjectUtils.getPkValue(entryItem.getDynamicObject("brand"));
		List<Object> classIds = ItemClassUtil.queryClassList(goodsId);
		boolean checkIsEnableBookPolicy = CommonUtil.formatObjectToBoolean(
				SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenablebookpolicy"));
		// Unlike the balance check, there is no positive-scale guard, so with the switch on a zero
		// scale is still matched and compared.
		if (checkIsEnableBookPolicy) {
			JSONObject jsonParam = new JSONObject();
			// The enable and status values become the query filter in matchBookPolicy, which
			// selects enabled and audited policies.
			jsonParam.put("enable", "1");// 启用
			jsonParam.put("status", "C");// 审核
			jsonParam.put("org", bizOrgId);// 组织id
			jsonParam.put("branch", branchId);// 组织分公司id
			jsonParam.put("goodsid", goodsId);// 商品id
			jsonParam.put("goodsbrandid", goodsBrand);// 商品品牌id
			jsonParam.put("itemclassid", classIds);// 商品分类id
			jsonParam.put("depositamount", balAmount);// 品牌业绩额度
			jsonParam.put("depositscale", depositScale);// 定金比例
			policyVo = matchBookPolicy(jsonParam);// 匹配预售政策
		}
		return policyVo;
	}

	/**
	 * 预售政策校验匹配
	 * 
	 * @param jsonParam
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static PolicyVo matchBookPolicy(JSONObject jsonParam) {
		PolicyVo bookPolicyVo = new PolicyVo();// 定金政策校验结果
		QFilter filter = new QFilter("enable", "=", jsonParam.getString("enable"));
		filter.and(new QFilter("status", "=", jsonParam.getString("status")));
		// Sorted by settingrule ascending and newest audit first, so goods rules (1) are tried
		// before brand rules (2) and class rules (3), and the first policy that matches wins.
		DynamicObject[] bookPolicyList = BusinessDataServiceHelper.load("ocdbd_book_policy", BOOK_POLICY_QUERY_FIELD,
				new QFilter[] { filter }, "settingrule asc,audittime desc");// 筛选出来启用且审核的预售定金政策

		boolean isMatchPolicy = false;
		// 当前输入值
		long branchId = jsonParam.getLongValue("branch");// 分公司id
		long goodsId = jsonParam.getLongValue("goodsid");// 商品id
		long goodsBrand = jsonParam.getLongValue("goodsbrandid");// 商品品牌id
		List<Object> goodsClass = (List<Object>) jsonParam.getObject("itemclassid", List.class); // 商品分类
		BigDecimal scale = jsonParam.getBigDecimal("depositscale");// 定金比例
		BigDecimal amount = jsonParam.getBigDecimal("depositamount");// 品牌业绩额度
		for (DynamicObject bookPolicy : bookPolicyList) {// 遍历政策单据
			// The match flags, scale, amount and control mode are reset for each policy;
			// controlMode keeps its default only until a matching entry overwrites it.
			boolean checkMatch = false;
			boolean checkBranchMatch = false;
			String controlMode = "1";
			BigDecimal depositAmount = BigDecimal.ZERO;
			BigDecimal depositScale = BigDecimal.ZERO;

			DynamicObjectCollection bookPolicyItemList = bookPolicy.getDynamicObjectCollection("entity");
			for (DynamicObject bookPolicyItem : bookPolicyItemList) {// 遍历商品品牌分类信息
				// Each entry overwrites depositScale and depositAmount. Example: a performance
				// amount of 2000 and an entry scale of 20 give 2000*20/100 = 400.00 as the lowest
				// deposit, rounded half up to two decimals.
				depositScale = bookPolicyItem.getBigDecimal("depositscale");// 预售策略定金比例
				DynamicObject goodType = DynamicObjectUtils.getDynamicObject(bookPolicyItem, "goodsid");
				DynamicObject goodBrandType = DynamicObjectUtils.getDynamicObject(bookPolicyItem, "goodsbrandid");
				DynamicObject goodClassType = DynamicObjectUtils.getDynamicObject(bookPolicyItem, "itemclassid");
				// 最低定金金额=品牌业绩额度*定金比例
				BigDecimal priceModScale = amount.multiply(depositScale).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
				// 只用最新的一行，匹配成功自动跳出循环，如果都没有匹配的，用该值
				depositAmount = priceModScale;
				// 规则设置
				switch (bookPolicy.getInt("settingrule")) {
				case 1:
					if (goodType != null && DynamicObjectUtils.getPkValue(goodType) == goodsId) {
						checkMatch = true;
					}
					break;
				case 2:
					if (goodBrandType != null && DynamicObjectUtils.getPkValue(goodBrandType) == goodsBrand) {
						checkMatch = true;
					}
					break;
				case 3:
					// A class rule matches when the goods' class list contains this entry's class
					// id; an empty list never matches.
					if (goodsClass.size() > 0 && goodsClass.contains(DynamicObjectUtils.getPkValue(goodClassType))) {
						checkMatch = true;
					}
					break;
				default:
					break;
				}
				// Stops at the first matching entry, so its control mode and deposit values are
				// the ones used; if no entry matched, the last entry's values remain but are never
				// used.
				if (checkMatch) {
					controlMode = bookPolicyItem.getString("controlmode");
					break;
				}
			}

			// 只要适用的预售政策中一个是全部适用，或者分公司包含的，则算匹配上
			int controlMethod = bookPolicy.getInt("controlmethod");
			// Controlmethod 0 applies to every branch; otherwise the branch must appear in the
			// tree entries with isapply set.
			if (controlMethod == 0) {
				checkBranchMatch = true;
			} else {
				DynamicObjectCollection bookPolicyBranchList = bookPolicy.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject bookPolicyBranch : bookPolicyBranchList) {// 遍历出分公司信息
					if (bookPolicyBranch.getBoolean("isapply")
							&& branchId == bookPolicyBranch.getDynamicObject("branch").getLong("id")) {// 如果分公司包含在适用范围之列，则算校验通过
						checkBranchMatch = true;
					}
				}
			}

			// 匹配上以后才会进行定金校验
			if (checkMatch && checkBranchMatch) {
				// The first policy that matches both the goods rule and the branch decides the
				// result; the loop breaks after it whether or not the scale falls short.
				isMatchPolicy = true;

				// Only a scale strictly below the policy scale is reported; an equal or higher
				// scale leaves the code unset, and the caller returns an empty tip.
				if (StringUtils.equals(controlMode, "1") && scale.compareTo(depositScale) < 0) {// 预售策略为：阻断提交
					bookPolicyVo.setCode(controlMode);
					bookPolicyVo.setErrMsg(
							String.format("订金少于预订策略，控制策略最低收取金额为%s元，请重新输入订金", depositAmount));
					break;
				} else if (StringUtils.equals(controlMode, "2") && scale.compareTo(depositScale) < 0) {// 预售策略为：提示可继续
					bookPolicyVo.setCode(controlMode);
					bookPolicyVo.setErrMsg(String.format("订金少于预订策略，控制策略最低收取金额为%s元，是否继续", depositAmount));
				}

				break;
			}

		}

		// 没有匹配到预售政策，禁止继续
		if (!isMatchPolicy) {
			// The caller treats code 3 the same as code 1 and blocks the change.
			bookPolicyVo.setCode("3");
			bookPolicyVo.setErrMsg("未匹配到预订策略方案，请配置预订策略");
			return bookPolicyVo;
		}

		return bookPolicyVo;
	}
}
