// Replacement for the suite's ocbase PaymentModeEnum: ids and codes of the preset pay modes.
package kd.occ.ocbase.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset "ocdbd_paymode" records: primary key, code and whether the pay mode goes through an
 * electronic gateway. Ids 1 (WeChat) and 2 (Alipay) are the ids the refund calls hand to the
 * cashier service, and 27 is the id the sale change writes for its equal-value pay line.
 */
public enum PaymentModeEnum {

    /** 微信支付 */
    wechatpayment(1L, "wechatpayment", true),

    /** 支付宝 */
    alipay(2L, "alipay", true),

    /** 现金 */
    cashpay(3L, "cashpay", false),

    /** 信用支付(赊销) */
    creditpay(4L, "creditpay", false),

    /** 礼券 */
    coupon(5L, "coupon", false),

    /** 抹零 */
    clearprice(6L, "ignoredecimal", false),

    /** 订金 */
    deposit(7L, "deposit", false),

    /** 客户补偿 */
    CustomerCompensation(8L, "CustomerCompensation", false),

    /** 建行POS */
    ccbpos(9L, "ccbpos", true),

    /** 金融支付 */
    kingdeefinancepay(10L, "kingdeefinancepay", true),

    /** 银联扫码 */
    umsscan(11L, "umsscan", true),

    /** 礼品券支付 */
    giftvoucherpay(12L, "giftvoucherpay", false),

    /** 等值换货支付 */
    EqualValuePay(27L, "EqualValuePay", false);

    private final long key;

    private final String value;

    private final boolean electric;

    PaymentModeEnum(long key, String value, boolean electric) {
        this.key = key;
        this.value = value;
        this.electric = electric;
    }

    /** The pay mode's primary key. */
    public long getKey() {
        return key;
    }

    /** The primary key of the pay mode with this code, or 0 when there is none. */
    public static long getKey(String value) {
        for (PaymentModeEnum mode : values()) {
            if (mode.value.equals(value)) {
                return mode.key;
            }
        }
        return 0L;
    }

    /** Primary keys of the pay modes that are not paid through an electronic gateway. */
    public static List<Long> getNoElectricPayList() {
        List<Long> keys = new ArrayList<>();
        for (PaymentModeEnum mode : values()) {
            if (!mode.electric) {
                keys.add(mode.key);
            }
        }
        return keys;
    }
}
