/*
 * Screens a promotion plan against a bill's date, store, member and lines. matchPlanParam runs the
 * checks in a fixed order: validity dates, goods list, store, member, applicable dates, then
 * manual price change. The first check that fails is logged as a miss, and its label is returned
 * in a PlanResult; a pass returns true with an empty reason. Date checks parse strings in the
 * yyyy-MM-dd HH:mm:ss pattern through DateFormatUtils. checkTimeRange adds an optional time-of-day
 * window to any of them.
 */
package kd.occ.ocpos.business.promotion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.MemberEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.StoreEntity;
import kd.occ.ocpos.common.entity.TimeScopeEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.enums.promotion.ApplyMaterialScopeEnum;
import kd.occ.ocpos.common.result.PlanResult;
import kd.occ.ocpos.common.util.promotion.CommonUtils;
import kd.occ.ocpos.common.util.promotion.DateFormatUtils;
import kd.occ.ocpos.common.util.promotion.LoggerInfo;

public class PromotionFilterHelper {
    
    /**
     * 校验活动方案
     * */
    public static PlanResult matchPlanParam(PlanEntity plan, String billDate, String storeId, String memberId, String memberLeveId, List<String> memberLabelId, List<MaterialEntryEntity> materialList) {
        //校验开始结束时间
        if (!filterByBillDate(billDate, plan.getStartdate(), plan.getEnddate())) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "开始结束时间");
            return new PlanResult(false,"开始结束时间");
        }
        //商品清单可适用商品
        if (!filterByMaterial(plan)) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "商品清单");
            return new PlanResult(false,"商品清单");
        }
        //校验适用门店
        if (!filterPlanByShop(storeId, plan)) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "适用门店");
            return new PlanResult(false,"适用门店");
        }
        //校验适用会员
        if (!filterByMember(memberId, memberLeveId, memberLabelId, plan)) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "适用会员");
            return new PlanResult(false,"适用会员");
        }
        //校验适用日期
        if (!filterPlanByApplyDate(billDate, plan)) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "适用日期");
            return new PlanResult(false,"适用日期");
        }
        //校验手工改价
        if (materialList != null && !filterPlanByIsChangePrice(plan,materialList)) {
            CommonUtils.addNoHitLog(plan.getName(),plan.getBillNo(), "手工改价");
            return new PlanResult(false,"手工改价");
        }
        return new PlanResult(true,"");
    }

    /**
     * 可适用商品
     * 商品清单和适用商品范围的一致性校验
     */
    public static boolean filterByMaterial(PlanEntity plan) {
        List<MaterialEntity> materialEntityList =plan.getMaterialEntityList();
        // A plan limited to specific goods but with an empty goods list could never apply, so it
        // is rejected. A plan covering all goods passes even with an empty list.
        if (plan.getApplyMaterialScope() != ApplyMaterialScopeEnum.AllMaterial) {
            if (materialEntityList.isEmpty()) {
                LoggerInfo.info("适用商品范围非全部，商品清单不能为空", new String[0]);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验开始结束时间
     */
    public static boolean filterByBillDate(String billDate, String startDate, String endDate) {
        // A plan missing either its start or its end date is rejected, not treated as open-ended.
        if (!(StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate))) {
            Date startTime = DateFormatUtils.formatStringToDate("yyyy-MM-dd HH:mm:ss", startDate);
            Date endTime = DateFormatUtils.formatStringToDate("yyyy-MM-dd HH:mm:ss", endDate);
            Date billTime = DateFormatUtils.formatStringToDate("yyyy-MM-dd HH:mm:ss", billDate);
            // The end is pushed to 23:59:59 of its day, so the end date is inclusive. For example,
            // a bill at 18:00 on the end day still passes. A bill before the start time fails.
            if (startTime.after(billTime) || getEndOfDay(endTime).before(billTime)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验适用门店
     */

    private static boolean filterPlanByShop(String storeId, PlanEntity plan) {
        // A store code A accepts every store. Code B accepts only a listed store that is marked
        // executed; otherwise control falls into case C and returns false.
        switch (plan.getApplyShopType()) {
            case "A":
                return true;
            case "B":
                List<StoreEntity> storeList = plan.getStoreEntityList();
                for (StoreEntity store : storeList) {
                    if (storeId.equals(store.getStoreId())) {
                        if (store.isExecuted()) {
                            return true;
                        }
                    }
                }

            case "C":
                return false;
            default:
                return false;
        }
    }

    /**
     * 校验适用会员
     */
    public static boolean filterByMember(String memberId, String memberLevelId, List<String> memberLabelId, PlanEntity plan) {
        //计算活动适用会员
        String memberScopeEnum = plan.getApplyMemberType().getCode();
        // Code 1 requires a non-empty member id, and code 2 requires an empty one, so a bill
        // without a member matches only code 2. Code 3 defers to the plan's member list.
        switch (memberScopeEnum) {
            case "1":
                //全部会员
                if (!StringUtils.isEmpty(memberId))
                    return true;
                break;
            case "2":
                //非会员
                if (StringUtils.isEmpty(memberId))
                    return true;
                break;
            case "3":
                //特定会员
                if (specificMember(memberId, memberLevelId, memberLabelId, plan))
                    return true;
                break;
            default:
                LoggerInfo.info("活动适用会员类型错误",new String[]{ plan.getId() + plan.getName()});
        }
        return false;
    }

    /**
     * 特定会员
     */
    public static boolean specificMember (String memberId, String memberLevelId, List<String> memberLabelIdList, PlanEntity plan) {
        List<MemberEntity> memberEntityList = plan.getMemberEntityList();
        // The first entry that matches returns true. A Member entry is compared with the bill's
        // member id, and a MemberLevel entry with the bill's level id. Entries of other types are
        // logged and skipped.
        for (MemberEntity member : memberEntityList) {
            switch (member.getType()) {
                case Member:
                    //会员
                    if(CommonUtils.isEqualObjId(memberId,member.getMemberId())) {
                        return true;
                    }
                    break;
                case MemberLevel:
                    //会员等级
                    if (CommonUtils.isEqualObjId(memberLevelId,member.getMemberId())) {
                        return true;
                    }
                    break;
                default:
                    LoggerInfo.info("活动适用会员类型错误",new String[]{ plan.getId() + plan.getName()});
            }
        }
        return false;
    }

    /**
     * 校验适用日期
     */
    public static boolean filterPlanByApplyDate(String billDate, PlanEntity plan) {
        // 适用日期
        Date date = DateFormatUtils.formatStringToDate("yyyy-MM-dd HH:mm:ss", billDate);
        int applyDateType = plan.getApplyDateType();
        int applyTimeRange = plan.getApplyTimeRange();
        //全时段
        if (applyDateType == 1) {
            if (applyTimeRange == 1) {
                return true;
            }
            if (applyTimeRange == 2) {
                return checkTimeRange(date, plan);
            }
        } else {
            //有适用时间
            List<TimeScopeEntity> scopeList = plan.getTimeScopeList();
            // The first well-formed entry with a known code decides the result and returns. Later
            // entries are looked at only if earlier ones were skipped or had an unknown code.
            for (TimeScopeEntity timeScopeEntity : scopeList) {

                // An entry with an empty text or missing type is logged and skipped.
                if (StringUtils.isEmpty(timeScopeEntity.getDateText()) || timeScopeEntity.getTimeScopeEnum() == null) {
                    LoggerInfo.info("适用时段错误",new String[]{ plan.getId() + plan.getName()});
                    continue;
                }
                String dateText = timeScopeEntity.getDateText();

                switch (timeScopeEntity.getTimeScopeEnum().getCode()) {
                    case "1":
                        Calendar cld = Calendar.getInstance();
                        cld.setTime(date);
                        // 月内周数为偶数则为双周, 否则为单周
                        String onlyWeek = cld.get(Calendar.WEEK_OF_MONTH) % 2 == 0 ? "仅双周" : "仅单周";
                        if (applyTimeRange == 2) {
                            return StringUtils.equals(onlyWeek, dateText) && checkTimeRange(date, plan);
                        }
                        return StringUtils.equals(onlyWeek, dateText);

                    case "2":
                        String week = DateFormatUtils.getWeekOfDate(date);
                        if (applyTimeRange == 2) {
                            // The weekday name from getWeekOfDate only needs to appear somewhere
                            // in the text, so one entry can list several weekdays.
                            return dateText.contains(week) && checkTimeRange(date, plan);
                        }
                        return dateText.contains(week);

                    case "3":
                        Date dayDate = DateFormatUtils.formatStringToDate("yyyy-MM-dd", billDate);
                        // The text is expected to hold two yyyyMMdd values joined by '-'. The
                        // start value begins two characters after the first ':', which skips the
                        // colon and one separator character.
                        String startDateString = dateText.substring(dateText.indexOf(':') + 2, dateText.indexOf('-'));
                        String endDateString = dateText.substring(dateText.indexOf('-') + 1);

                        Date startDate = DateFormatUtils.formatStringToDate("yyyyMMdd", startDateString);
                        Date endDate = DateFormatUtils.formatStringToDate("yyyyMMdd", endDateString);
                        // Both ends are inclusive, and the bill's day is compared with its time
                        // stripped off. So a bill on the end day passes at any hour.
                        boolean dateRange = !(startDate.after(dayDate) || endDate.before(dayDate));
                        if (applyTimeRange == 2) {
                            return dateRange && checkTimeRange(date, plan);
                        }
                        return dateRange;

                    case "4":
                        // 开始日在'月'与'日'之间, 结束日在'至'与最后一个'日'之间
                        String startDayString = dateText.substring(dateText.indexOf('月') + 1, dateText.indexOf('日'));
                        String endDayString = dateText.substring(dateText.indexOf('至') + 1, dateText.lastIndexOf('日'));

                        // billDate 格式为 yyyy-MM-dd HH:mm:ss, 取日
                        int billDay = Integer.parseInt(billDate.substring(8, 10));
                        boolean checkRange = billDay >= Integer.parseInt(startDayString) && billDay <= Integer.parseInt(endDayString);
                        if (applyTimeRange == 2) {
                            return checkRange && checkTimeRange(date, plan);
                        }
                        return checkRange;
                    default:
                        LoggerInfo.info("活动时间类型错误",new String[]{ plan.getId() + plan.getName()});
                }
            }
        }
        return false;
    }

    /**
     * 手工改价
     */
    public static boolean filterPlanByIsChangePrice(PlanEntity plan,List<MaterialEntryEntity> materialEntityList) {
        for (MaterialEntryEntity materialEntryEntity : materialEntityList) {
            // A single manually repriced line fails the plan unless the plan allows repriced
            // lines. A list with no repriced lines always passes.
            if (materialEntryEntity.isChangePrice()) {
                if (!plan.isMatchChangePrice()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断每天的某个时间段
     */
    public static boolean checkTimeRange(Date date, PlanEntity plan) {
        SimpleDateFormat Hhmmss = new SimpleDateFormat("HH:mm:ss");

        // Both bounds are formatted through getGapTime. If either comes back empty, the window is
        // treated as not met, so no time passes.
        String effectiveTime = DateFormatUtils.getGapTime(plan.getEffectiveTime());
        String expirationTime = DateFormatUtils.getGapTime(plan.getExpirationTime());
        if (StringUtils.isEmpty(effectiveTime) || StringUtils.isEmpty(expirationTime)) {
            return false;
        }

        Date effective = DateFormatUtils.formatStringToDate("HH:mm:ss", effectiveTime);
        Date expiration = DateFormatUtils.formatStringToDate("HH:mm:ss", expirationTime);

        // The bill's time is reduced to HH:mm:ss and parsed with the same pattern as the bounds,
        // so only the time of day is compared.
        Date nowTime = DateFormatUtils.formatStringToDate("HH:mm:ss", Hhmmss.format(date));

        // Both bounds are exclusive. For a window of 09:00:00 to 18:00:00, a bill at exactly
        // 09:00:00 or at 18:00:00 is outside it.
        return nowTime.after(effective) && nowTime.before(expiration);
    }

    /**
     * 取该日期当天的 23:59:59
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(date);
        //小时设置为23（24小时制）
        calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        calendarEnd.set(Calendar.MINUTE, 59);
        calendarEnd.set(Calendar.SECOND, 59);
        //毫秒设置为0
        calendarEnd.set(Calendar.MILLISECOND, 0);
        return calendarEnd.getTime();
    }
}
