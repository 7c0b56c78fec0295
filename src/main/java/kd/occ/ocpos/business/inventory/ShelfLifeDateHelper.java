/*
 * Computes expiry dates from a produce date and a shelf life, and the date before expiry from
 * which an item counts as overdue. shelfLifeDateCal picks the calculation by unit: days go through
 * calculateDateAboutDay, months and years go through calculateDate, and any other unit adds plain
 * days. The rule code then adjusts the raw sum. Rule 0 keeps it, rule 1 applies a one-step
 * adjustment and rule 2 moves it to the last day of its month. Any other rule returns null for the
 * day, month and year units.
 */
package kd.occ.ocpos.business.inventory;

import java.util.Date;

import kd.occ.ocbase.common.util.DateUtil;

//产品保质期计算
public class ShelfLifeDateHelper {
    /**
     * 物料保质期日期
     **/
    public static final String MATERIAL_LIFE_DATE = "MaterialLifeDate";
    /**
     * 新生产日期
     **/
    public static final String NEW_PRODUCE_DATE = "newProduceDate";
    /**
     * 旧生产日期
     **/
    public static final String OLD_PRODUCE_DATE = "oldProduceDate";
    /**
     * 新失效日期
     **/
    public static final String NEW_EXPIRY_DATE = "newExpiryDate";
    /**
     * 旧失效日期
     **/
    public static final String OLD_EXPIRY_DATE = "oldExpiryDate";

    /**
     * For example, unit month, shelf life 6 and rule 2 with a produce date of 15 Mar give 15 Sep,
     * then the month end, 30 Sep.
     */
    public static Date shelfLifeDateCal(String unit, int shelfLife, Date produceDate, String rule) { //计算方式
        Date date;
        switch (unit) {
            case "day":
                date = calculateDateAboutDay(rule, produceDate, shelfLife);
                break;
            case "month":
                date = calculateDate(rule, produceDate, shelfLife, true);
                break;
            case "year":
                date = calculateDate(rule, produceDate, shelfLife, false);
                break;
            default:
                date = DateUtil.dayAdd(produceDate, shelfLife);
                break;
        }

        return date;
    }

    /**
     * 计算超期日期
     **/
    public static Date getDateOfOverdue(String calciLeadTimeUnitType, int overdueLeadTime, Date expiryDate) {
        // Subtracts the lead time from the expiry date in months, in years, or in days for any
        // other unit. A 15-day lead time before an expiry of 31 Mar gives 16 Mar.
        Date date;
        switch (calciLeadTimeUnitType) {
            case "month":
                date = DateUtil.monthAdd(expiryDate, overdueLeadTime * -1);
                break;
            case "year":
                date = DateUtil.yearAdd(expiryDate, overdueLeadTime * -1);
                break;
            default:
                date = DateUtil.dayAdd(expiryDate, overdueLeadTime * -1);
                break;
        }
        return date;
    }

    private static Date calculateDateAboutDay(String rule, Date produceDate, int shelfLife) {
        Date date = null;
        switch (rule) {
            case "0":
                date = DateUtil.dayAdd(produceDate, shelfLife);
                break;
            case "1":
                // Rule "1" moves the result one day back toward the produce date, e.g. 30 days
                // from 1 Jan gives 30 Jan, and -30 gives -29 days. A shelf life of 0 becomes +1
                // day.
                date = DateUtil.dayAdd(produceDate, shelfLife > 0 ? shelfLife - 1 : shelfLife + 1);
                break;
            case "2":
                // Rule 2 adds the days first and then moves to the month end. For example, 10 days
                // from 25 Jan gives 4 Feb, which becomes the last day of February.
                date = DateUtil.getLastDayOfMonth(DateUtil.dayAdd(produceDate, shelfLife));
                break;
            default:
                break;
        }
        return date;
    }

    private static Date calculateDate(String rule, Date produceDate, int shelfLife, boolean inMonths) {
        Date date = null;
        Date result;
        // Months and years share this method. The flag picks monthAdd or yearAdd before the rule
        // is applied to the result.
        if (inMonths)
            result = DateUtil.monthAdd(produceDate, shelfLife);
        else
            result = DateUtil.yearAdd(produceDate, shelfLife);

        switch (rule) {
            case "0":
                date = result;
                break;
            case "1":
                // The sign of the shelf life picks the rule "1" adjustment. Zero is treated as
                // positive.
                if (shelfLife < 0)
                    date = DateUtil.getNextDate(result);
                else
                    date = DateUtil.getDayLast(result);
                break;
            case "2":
                date = DateUtil.getLastDayOfMonth(result);

                break;
            default:
                break;
        }
        return date;
    }

}
