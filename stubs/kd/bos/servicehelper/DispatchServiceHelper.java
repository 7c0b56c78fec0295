// Stand-in for the host platform's service dispatch: hands a call to another application's service on by its cloud, app, service and method names.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bd.gmc.servicehelper.remote.ItemClassService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.imc.sim.servicehelper.remote.OBBotpConvertServiceImpl;
import kd.mpscmm.mscommon.servicehelper.remote.ReserveService;
import kd.occ.ocbase.common.pojo.dto.member.rule.PointRewardDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocdbd.servicehelper.remote.AccountService;
import kd.occ.ocdbd.servicehelper.remote.ClassstandardApplyService;
import kd.occ.ocdbd.servicehelper.remote.ItemSaleContentService;
import kd.occ.ocdbd.servicehelper.remote.MemberService;
import kd.occ.ocdbd.servicehelper.remote.RightsRuleService;
import kd.occ.ocdbd.servicehelper.remote.UserService;
import kd.occ.ocdpm.servicehelper.remote.OlinvitationService;
import kd.occ.ocgcm.servicehelper.remote.TicketDistributeService;
import kd.occ.ocgcm.servicehelper.remote.TicketInfoService;
import kd.occ.ocgcm.servicehelper.remote.TicketPublishService;
import kd.occ.ocgcm.servicehelper.remote.TicketRecycleService;
import kd.occ.ocgcm.servicehelper.remote.TicketTypeService;
import kd.occ.ococic.servicehelper.remote.OverSalePolicyService;
import kd.occ.ococic.servicehelper.remote.SharedInventoryService;
import kd.occ.ocorvc.servicehelper.remote.AccountBalanceService;
import kd.occ.ocpos.business.inventory.query.QueryDistributionRulesHelper;
import kd.occ.ocpos.business.inventory.query.QueryInventoryHelper;
import kd.occ.ocric.servicehelper.remote.PointRightsService;
import kd.scmc.im.servicehelper.remote.InvAccQueryService;

/**
 * A plain registry: "cloud/app/service/method" to the handler that takes the call's arguments.
 * The handlers are the suite's replacements in stubs/ (and, for warehouse and distribution rule
 * matching, the program's own helpers). A call no handler is registered for fails.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        // ocdbd: members, addresses, accounts, point rules, item data
        register("occ", "ocdbd", "UserService", "queryAddressTypeList", a -> UserService.queryAddressTypeList());
        register("occ", "ocdbd", "UserService", "getChannelConsultant",
                a -> UserService.getChannelConsultant((GetChannelConsultantDTO) a[0]));
        register("occ", "ocdbd", "UserService", "queryAddressList",
                a -> UserService.queryAddressList((QueryAddressListDTO) a[0]));
        register("occ", "ocdbd", "UserService", "queryAddressById",
                a -> UserService.queryAddressById((QueryAddressByIdDTO) a[0]));
        register("occ", "ocdbd", "UserService", "queryDefaultAddressByUserId",
                a -> UserService.queryDefaultAddressByUserId((QueryDefaultAddressDTO) a[0]));
        register("occ", "ocdbd", "UserService", "updateUserById",
                a -> UserService.updateUserById((UpdateUserByIdDTO) a[0]));
        register("occ", "ocdbd", "UserService", "updateAddress",
                a -> UserService.updateAddress((UpdateAddressDTO) a[0]));
        register("occ", "ocdbd", "UserService", "addAddress", a -> UserService.addAddress((AddAddressDTO) a[0]));
        register("occ", "ocdbd", "UserService", "deleteAddressById",
                a -> UserService.deleteAddressById((DeleteAddressByIdDTO) a[0]));
        register("occ", "ocdbd", "UserService", "queryUserById",
                a -> UserService.queryUserById((QueryUserByIdDTO) a[0]));
        register("occ", "ocdbd", "MemberService", "queryrAddressByAddrId",
                a -> MemberService.queryrAddressByAddrId((Long) a[0]));
        register("occ", "ocdbd", "AccountService", "queryAccountByMember",
                a -> AccountService.queryAccountByMember((List<?>) a[0]));
        register("occ", "ocdbd", "RightsRuleService", "pointReward",
                a -> RightsRuleService.pointReward((PointRewardDTO) a[0]));
        register("occ", "ocdbd", "ClassstandardApplyService", "query",
                a -> ClassstandardApplyService.query((String) a[0], (QFilter[]) a[1]));
        register("occ", "ocdbd", "ItemSaleContentService", "queryItemDetail",
                a -> ItemSaleContentService.queryItemDetail((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]));
        register("occ", "ocdbd", "ItemSaleContentService", "queryItemListByItemIds",
                a -> ItemSaleContentService.queryItemListByItemIds((String) a[0], (String) a[1], (String[]) a[2], (String) a[3]));
        register("occ", "ocdbd", "ItemSaleContentService", "queryItemDetailByBarcode",
                a -> ItemSaleContentService.queryItemDetailByBarcode((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]));
        register("bd", "gmc", "ItemClassService", "query", a -> ItemClassService.query((String) a[0], (QFilter[]) a[1]));

        // ocgcm, ocdpm: tickets and online invitations
        register("occ", "ocgcm", "TicketInfoService", "queryTicketInfoList",
                a -> TicketInfoService.queryTicketInfoList((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "queryTicketInfoDetail",
                a -> TicketInfoService.queryTicketInfoDetail((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "ticketInfoGift", a -> TicketInfoService.ticketInfoGift((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "ticketInfoPay", a -> TicketInfoService.ticketInfoPay((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "ticketInfoRefund",
                a -> TicketInfoService.ticketInfoRefund((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "distributeAndPublish",
                a -> TicketInfoService.distributeAndPublish((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "buildTicketInfo", a -> TicketInfoService.buildTicketInfo((Map<?, ?>) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "gift", a -> TicketInfoService.gift((Map<?, ?>) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "queryGiftListForTicket",
                a -> TicketInfoService.queryGiftListForTicket((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketInfoService", "activateByPosSaleOrder",
                a -> TicketInfoService.activateByPosSaleOrder((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketPublishService", "publish", a -> TicketPublishService.publish((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketPublishService", "queryList", a -> TicketPublishService.queryList((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketPublishService", "queryDetail", a -> TicketPublishService.queryDetail((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketRecycleService", "recycle", a -> TicketRecycleService.recycle((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketTypeService", "queryFromOnlineInvitation",
                a -> TicketTypeService.queryFromOnlineInvitation((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketDistributeService", "queryListFromOnLineStore",
                a -> TicketDistributeService.queryListFromOnLineStore((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketDistributeService", "queryDetailFromOnLineStore",
                a -> TicketDistributeService.queryDetailFromOnLineStore((JSONObject) a[0]));
        register("occ", "ocgcm", "TicketDistributeService", "distribute",
                a -> TicketDistributeService.distribute((JSONObject) a[0]));
        register("occ", "ocdpm", "OlinvitationService", "getOlinvitationByStoreId",
                a -> OlinvitationService.getOlinvitationByStoreId((Long) a[0]));
        register("occ", "ocdpm", "OlinvitationService", "getOlinvitationById",
                a -> OlinvitationService.getOlinvitationById((Long) a[0]));

        // ocric, ocorvc: points and stored value
        register("occ", "ocric", "PointRightsService", "queryPointSavingByMemberId",
                a -> PointRightsService.queryPointSavingByMemberId((JSONObject) a[0]));
        register("occ", "ocric", "PointRightsService", "queryPointSavingByMemberIdList",
                a -> PointRightsService.queryPointSavingByMemberIdList((JSONObject) a[0]));
        register("occ", "ocric", "PointRightsService", "queryPointDetailByMemberId",
                a -> PointRightsService.queryPointDetailByMemberId((JSONObject) a[0]));
        register("occ", "ocric", "PointRightsService", "increaseAvailablePoint",
                a -> PointRightsService.increaseAvailablePoint((JSONObject) a[0]));
        register("occ", "ocric", "PointRightsService", "decreaseAvailablePoint",
                a -> PointRightsService.decreaseAvailablePoint((JSONObject) a[0]));
        register("occ", "ocorvc", "AccountBalanceService", "queryAmountSavingByMember",
                a -> AccountBalanceService.queryAmountSavingByMember((List<?>) a[0]));
        register("occ", "ocorvc", "AccountBalanceService", "queryPointSavingByMember",
                a -> AccountBalanceService.queryPointSavingByMember((List<?>) a[0]));

        // ococic, mpscmm, scmc: stock, reservations, over-sale policies
        for (String[] app : new String[][]{{"occ", "ococic"}, {"drp", "ocic"}}) {
            register(app[0], app[1], "SharedInventoryService", "matchDistributionWarehouse",
                    a -> QueryInventoryHelper.matchDistributionWarehouse(jsonList(a[0])));
            register(app[0], app[1], "MatchDistributionRulesService", "matchDistributionRules",
                    a -> QueryDistributionRulesHelper.matchDistributionRules(jsonList(a[0])));
        }
        register("occ", "ococic", "SharedInventoryService", "reserve", a -> SharedInventoryService.reserve((DynamicObject) a[0]));
        register("occ", "ococic", "SharedInventoryService", "reserveRemove", a -> {
            SharedInventoryService.reserveRemove((Long) a[0]);
            return null;
        });
        register("occ", "ococic", "OverSalePolicyService", "matchOverSalePolicy",
                a -> OverSalePolicyService.matchOverSalePolicy(jsonList(a[0])));
        register("occ", "ococic", "OverSalePolicyService", "occupancyOverSalePolicy",
                a -> OverSalePolicyService.occupancyOverSalePolicy(jsonList(a[0])));
        register("occ", "ococic", "OverSalePolicyService", "releaseOverSalePolicy", a -> {
            OverSalePolicyService.releaseOverSalePolicy((String) a[0], (Map<?, ?>) a[1]);
            return null;
        });
        register("mpscmm", "mscommon", "ReserveService", "reserveByBills",
                a -> ReserveService.reserveByBills(dynamicObjects(a[0])));
        register("mpscmm", "mscommon", "ReserveService", "reserveRemove",
                a -> ReserveService.reserveRemove(a[0], (Collection<?>) a[1]));
        register("mpscmm", "mscommon", "ReserveService", "reserveReleaseBatch",
                a -> ReserveService.reserveReleaseBatch(maps(a[0])));
        register("scmc", "im", "InvAccQueryService", "invAccQueryExtForInner",
                a -> InvAccQueryService.invAccQueryExtForInner(map(a[0])));

        // imc sim: invoicing source bills
        register("imc", "sim", "OBBotpConvertServiceImpl", "originalBillBotpConvert",
                a -> OBBotpConvertServiceImpl.originalBillBotpConvert((DynamicObject) a[0]));
    }

    private DispatchServiceHelper() {
    }

    /** Registers the handler of a service method. */
    public static void register(String cloudId, String appId, String serviceName, String methodName,
                                Function<Object[], Object> handler) {
        SERVICES.put(key(cloudId, appId, serviceName, methodName), handler);
    }

    /** Calls the service method registered under the four names with the arguments. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        // Looks the handler up in this class's own map and runs it in the calling thread with the
        // given argument objects, unlike the platform, which dispatches the call to the service of
        // the named cloud and app.
        Function<Object[], Object> handler = SERVICES.get(key(cloudId, appId, serviceName, methodName));
        if (handler == null) {
            throw new KDBizException(String.format("服务%s不存在。", key(cloudId, appId, serviceName, methodName)));
        }
        return handler.apply(paras == null ? new Object[]{null} : paras);
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> jsonList(Object value) {
        return (List<JSONObject>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicObject> dynamicObjects(Object value) {
        return (List<DynamicObject>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        return (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }
}
