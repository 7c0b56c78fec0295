// Replacement for the suite's ocbase PromotionEnum: promotion type numbers and their groups.
package kd.occ.ocbase.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotion types by the number of their "promotetypeid" record ("PM-0xx"), and the groups the
 * promotion code asks about. The meanings follow the comments next to the numbers in the
 * callers.
 */
public enum PromotionEnum {

    /** PM-002 指定商品打折 */
    ITEM_DISCOUNT("PM-002"),

    /** PM-004 指定商品捆绑立减 */
    BINDREDUCE("PM-004"),

    /** PM-005 指定商品捆绑固定价格 */
    BINDPRICE("PM-005"),

    /** PM-006 指定商品加价购 (满件数送赠品) */
    QTY_ITEM("PM-006"),

    /** PM-020 指定商品买满金额加价购 (满金额送赠品) */
    AMT_ITEM("PM-020"),

    /** PM-023 指定商品买满金额赠积分 */
    AMT_POINT("PM-023"),

    /** PM-025 指定商品买满金额赠礼券 */
    AMT_TICKET("PM-025"),

    /** PM-026 整单打折 */
    WHOLE_DISCOUNT("PM-026"),

    /** PM-028 整单满金额减 */
    WHOLE_AMT_REDUCE("PM-028"),

    /** PM-029 整单满金额折扣 */
    WHOLE_AMT_DISCOUNT("PM-029"),

    /** PM-034 指定商品买满数量赠积分 */
    QTY_POINT("PM-034"),

    /** PM-035 指定商品买满数量赠礼券 */
    QTY_TICKET("PM-035"),

    /** PM-036 整单买满打折 */
    WHOLE_QTY_DISCOUNT("PM-036"),

    /** PM-037 阶梯满金额赠礼券 */
    LAD_AMT_TICKET("PM-037"),

    /** PM-038 阶梯满金额打折 */
    LAD_AMT_DISCOUNT("PM-038"),

    /** PM-039 阶梯满金额赠积分 */
    LAD_AMT_POINT("PM-039");

    private final String promoteType;

    PromotionEnum(String promoteType) {
        this.promoteType = promoteType;
    }

    /** The promotion type number. */
    public String getPromoteType() {
        return promoteType;
    }

    /** The type with this number, or null. */
    public static PromotionEnum getPromotionEnum(String promoteType) {
        for (PromotionEnum type : values()) {
            if (type.promoteType.equals(promoteType)) {
                return type;
            }
        }
        return null;
    }

    /** 按金额促销: the threshold is an amount. */
    public static List<String> amountPromotion() {
        return numbers(AMT_ITEM, AMT_POINT, AMT_TICKET, WHOLE_AMT_REDUCE, WHOLE_AMT_DISCOUNT,
                LAD_AMT_TICKET, LAD_AMT_DISCOUNT, LAD_AMT_POINT);
    }

    /** 按数量促销: the threshold is a quantity. */
    public static List<String> qtyPromotion() {
        return numbers(QTY_ITEM, QTY_POINT, QTY_TICKET, WHOLE_QTY_DISCOUNT);
    }

    /** 搭售/加量促销: bundles, whose goods and pick quantity come from the rules. */
    public static List<String> bindPromotion() {
        return numbers(BINDREDUCE, BINDPRICE);
    }

    /** 单品数量: goods and their quantity come from the rule's item entries. */
    public static List<String> singleNumPromotion() {
        return numbers(QTY_POINT, QTY_TICKET);
    }

    /** Points promotions that apply once the bought quantity reaches the listed item quantity. */
    public static List<String> pointPromotion() {
        return numbers(QTY_POINT);
    }

    /** 整单/全场: the condition is on the whole order. */
    public static List<String> wholePromotion() {
        return numbers(WHOLE_DISCOUNT, WHOLE_AMT_REDUCE, WHOLE_AMT_DISCOUNT, WHOLE_QTY_DISCOUNT);
    }

    /** Types that have no ladder of thresholds, so no rule is matched against the totals. */
    public static List<String> noLadPromotion() {
        return numbers(ITEM_DISCOUNT, BINDREDUCE, BINDPRICE, WHOLE_DISCOUNT);
    }

    /** Types the online store matches. */
    public static List<String> onlinePromotion() {
        return numbers(BINDREDUCE, BINDPRICE, QTY_ITEM, AMT_ITEM, AMT_POINT, AMT_TICKET, QTY_POINT,
                QTY_TICKET, LAD_AMT_TICKET, LAD_AMT_POINT);
    }

    /** Online store types that give gift goods. */
    public static List<String> onlineGiftPromotion() {
        return numbers(QTY_ITEM, AMT_ITEM);
    }

    private static List<String> numbers(PromotionEnum... types) {
        List<String> list = new ArrayList<>(types.length);
        for (PromotionEnum type : types) {
            list.add(type.promoteType);
        }
        return list;
    }
}
