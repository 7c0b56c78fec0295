/*
 * Pushes one source bill into a target bill type through the BOTP conversion service, then
 * optionally submits, or submits and audits, the target bills it produced. autoPushBill wraps the
 * source id as the only selected row, pushes it, and records the link through BotpFlowingHelper. A
 * failed conversion is turned into an OperationResult that carries every row-level fail message.
 * The target bill ids collected from the push drive the follow-up operations and the final
 * BotpFlowingHelper.updateTargetBillStatus call. That call receives the collected error text when
 * a step fails and an empty string otherwise.
 */
package kd.occ.ocpos.business.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;
import kd.occ.ocpos.business.inventory.PosStoreSerialCvtHelper;

/**
 * 自动下推
 **/
public class AutoPushHelper {

	private static final Log log = LogFactory.getLog(AutoPushHelper.class);

	/**
	 * @param sourceBillId 源单ID
	 * @param opNumber     接收继承单据的操作编码
	 */
	public static OperationResult autoPushBill(Object sourceBillId, String sourceEntityNumber, String targetEntityNumber,
			String opNumber) {

		// The source id is the only selected row, so every result describes exactly one source
		// bill, which is why the failure result below sets a bill count of 1. The method returns
		// the failing save result, a built failure, the last operation result, or null when there
		// are no target ids or opNumber is neither submit nor audit.
		List<ListSelectedRow> list = new ArrayList<>();
		ListSelectedRow listSelectedRow = new ListSelectedRow(sourceBillId);
		list.add(listSelectedRow);

		PushArgs pushArgs = new PushArgs(sourceEntityNumber, targetEntityNumber, list);
		ConvertOperationResult convertResult;
		// 下推
		Set<Object> targetBillIds = new HashSet<>();

		// Sales outbound targets are pushed without saving, and each generated bill is then saved
		// in its own call. The first failed save is returned at once, before any link is recorded,
		// and ids are collected only for bills whose save succeeded. If the push itself fails,
		// targetBillIds stays empty and the failure branch below builds the result.
		if (targetEntityNumber.equals("im_saloutbill")) {
			// 销售出库单：只下推，再逐张保存
			convertResult = ConvertServiceHelper.push(pushArgs);
			if (convertResult.isSuccess()) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
				List<DynamicObject> targetDos = convertResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
						mainEntityType);
				for (DynamicObject targetDo : targetDos) {
					// 保存
					OperationResult saveResult = SaveServiceHelper.saveOperate("im_saloutbill",
							new DynamicObject[] { targetDo }, OperateOption.create());
					if (!saveResult.isSuccess()) {
						return saveResult;
					}
					targetBillIds.add(targetDo.getPkValue());
				}
			}

		} else {
			// pushAndSave converts and saves in one call, and its target ids replace the empty set
			// created above.
			convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
			targetBillIds = convertResult.getTargetBillIds();
		}

		// Runs before the success check, so it is called for failed conversions too, with whatever
		// ids were collected.
		BotpFlowingHelper.insertBotpFlowing(convertResult, sourceBillId, targetBillIds);

		if (!convertResult.isSuccess()) {
			OperationResult opResult = new OperationResult();
			opResult.setBillCount(1);
			opResult.setShowMessage(false);

			// The message is the conversion's overall message followed, with no separator, by
			// every fail message of every linked entity row in every bill report. Null or empty
			// report lists are skipped. For example, message "X" with row messages "a" and "b"
			// gives "Xab".
			StringBuilder sbMsg = new StringBuilder();
			List<OperateErrorInfo> lstErrorInfo = new ArrayList<>(0);
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			sbMsg.append(convertResult.getMessage());

			List<SourceBillReport> billReports = convertResult.getBillReports();
			if (!CollectionUtils.isEmpty(billReports)) {
				for (SourceBillReport report : billReports) {
					List<SourceRowReport> sourceRowReport = report.getLinkEntityRowReports();
					if (!CollectionUtils.isEmpty(sourceRowReport)) {
						for (SourceRowReport rowReport : sourceRowReport) {
							rowReport.getFailMessages().forEach(sbMsg::append);
						}
					}
				}
			}

			// The fixed text is used only when neither the conversion nor any row supplied a
			// message.
			if (sbMsg.length() > 0) {
				errorInfo.setMessage(sbMsg.toString());
			} else {
				errorInfo.setMessage("无错误提示");
			}

			lstErrorInfo.add(errorInfo);
			opResult.setSuccess(false);
			opResult.setAllErrorInfo(lstErrorInfo);
			return opResult;
		}

		OperationResult operationResult = null;
		// With no target bill, the status is updated with an empty message and null is returned
		// without running any operation.
		if (targetBillIds == null || targetBillIds.size() == 0) {
			BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, "");
			return operationResult;
		}

		// 下推成功后，按操作编码提交或审核目标单
		OperateOption option = OperateOption.create();
		// This one option, with ishasright set to "true", is passed to every submit and audit call
		// below.
		option.setVariableValue("ishasright", String.valueOf(true));

		// 加载目标单
		DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillIds.toArray(),
				EntityMetadataCache.getDataEntityType(targetEntityNumber));

		// 接收继承单据的操作编码
		switch (opNumber) {
			// "submit" only submits. On failure, the result's message, its error and validate
			// info, and any interaction message are concatenated, written as the target status,
			// and the failing result is returned.
			case "submit":
				// 提交目标单
				operationResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber,
						targetBills, option);
				if (!operationResult.isSuccess()) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append(operationResult.getMessage());
					errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
					if (operationResult.getInteractionContext() != null) {
						errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
					}

					BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
					return operationResult;
				}
				break;
			// "audit" first processes the target bills' serial numbers, then submits and then
			// audits them in that order. A failed step stops the sequence with the same error
			// handling as the submit case.
			case "audit":
				// 处理目标单序列号
				log.info("审核保存序列号1:" + StringUtils.join(targetBillIds.toArray(), ","));
				PosStoreSerialCvtHelper.storeSnCvtBill(sourceEntityNumber, targetEntityNumber, targetBillIds);

				// 提交目标单
				operationResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber,
						targetBills, option);
				if (!operationResult.isSuccess()) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append(operationResult.getMessage());
					errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
					if (operationResult.getInteractionContext() != null) {
						errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
					}

					BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
					return operationResult;
				}

				// 审核目标单
				operationResult = OperationServiceHelper.executeOperate("audit", targetEntityNumber,
						targetBills, option);
				if (!operationResult.isSuccess()) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append(operationResult.getMessage());
					errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
					if (operationResult.getInteractionContext() != null) {
						errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
					}

					BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
					return operationResult;
				}

				// An audit that succeeded but still carries an interaction context is reported as
				// a failure. Its simple message, with "</br>" removed, becomes the only error
				// info.
				InteractionContext interactionCtx = operationResult.getInteractionContext();
				if (interactionCtx != null) {
					List<OperateErrorInfo> lstErrorInfo = new ArrayList<>(0);
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setMessage(interactionCtx.getSimpleMessage().replace("</br>", ""));
					lstErrorInfo.add(errorInfo);

					operationResult.setSuccess(false);
					operationResult.setAllErrorInfo(lstErrorInfo);
				}
				break;
		}

		// Reached after success, after the audit case converted to a failure above, and for any
		// other opNumber, where operationResult stays null. In every one of these cases the status
		// is written with an empty message.
		BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, "");

		return operationResult;

	}

}
