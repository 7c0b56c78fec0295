/*
 * Calculates sales money values: a deprecated rounding of an amount by the organization's
 * wipe-zero mode, the amount still to pay on a sale order, and the price, amount, tax and discount
 * breakdown of an order line. getAmount reads its inputs from an AmountInfo, derives whatever the
 * tax flag does not supply, and writes every result back into the same object, which it returns.
 * The methods keep no state and do not call each other; only getAmount uses the ZERO, ONE and
 * HUNDRED constants.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.occ.ocpos.common.vo.AmountInfo;
import kd.sdk.annotation.SdkDeprecated;

public class AmountHelper {

    /**
     * 根据清零模式取零钱尾数后的结果
     */
    @SdkDeprecated
    public static BigDecimal getAmountAfterWipeZeroMode(long orgId, long branchId,
                                                        BigDecimal amount) {
        // 清零模式 A-不清零 B-去掉尾数到整角 C-去掉尾数到整元 D-去掉尾数到整10的倍数 E-去掉尾数到整100的倍数 F-四舍五入到整角 G-四舍五入到整元
        // H-四舍五入到整10的倍数 I-四舍五入到整100的倍数
        String wipeZeroMode = SystemParamUtil.getWipeZeroMode(orgId, branchId);
        BigDecimal number10 = new BigDecimal("10"), number100 = new BigDecimal("100");
        // Worked on 125.67: B gives 125.6, C 125, D 120, E 100, F 125.7, G 126, H 130 and I 100. D
        // and E divide to scale 0 before multiplying back, so the result is a whole multiple of 10
        // or 100. ROUND_DOWN cuts toward zero, and a mode that matches no case returns the amount
        // unchanged.
        switch (wipeZeroMode) {
            case "A":
                break;
            case "B":
                amount = amount.setScale(1, BigDecimal.ROUND_DOWN);
                break;
            case "C":
                amount = amount.setScale(0, BigDecimal.ROUND_DOWN);
                break;
            case "D":
                amount = amount.divide(number10, 0, BigDecimal.ROUND_DOWN).multiply(number10);
                break;
            case "E":
                amount = amount.divide(number100, 0, BigDecimal.ROUND_DOWN).multiply(number100);
                break;
            case "F":
                amount = amount.setScale(1, BigDecimal.ROUND_HALF_UP);
                break;
            case "G":
                amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);
                break;
            case "H":
                amount = amount.divide(number10, 0, BigDecimal.ROUND_HALF_UP).multiply(number10);
                break;
            case "I":
                amount = amount.divide(number100, 0, BigDecimal.ROUND_HALF_UP).multiply(number100);
                break;
        }
        return amount;
    }

    /**
     * 获取需支付金额
     *
     * @param saleOrder 销售单
     */
    public static BigDecimal getNeedPayAmount(DynamicObject saleOrder, long payWayId) {
        BigDecimal wipeAmount = BigDecimal.ZERO;
        BigDecimal hasPayAmount = BigDecimal.ZERO;

        // 需支付金额（原始） = 应收-实收
        BigDecimal needPayAmount = saleOrder.getBigDecimal("receivableamount")
                .subtract(saleOrder.getBigDecimal("totalrealamount"));
        String bizType = saleOrder.getString("biztype");
        if ("B".equalsIgnoreCase(bizType)) {
            needPayAmount = needPayAmount.subtract(wipeAmount);
        }
        // 实际需支付金额 = 尾数清零后金额-已支付金额
        return needPayAmount.subtract(hasPayAmount);
    }

    private final static BigDecimal ZERO = BigDecimal.ZERO;
    private final static BigDecimal ONE = BigDecimal.ONE;

    private final static BigDecimal HUNDRED = new BigDecimal(100);


    /**
     * 获取分录行各金额信息<br>
     * 含税取价方式：以含税单价计算含税金额，再倒算税额与金额；<br>
     * 不含税取价方式：以不含税单价计算金额，再计算税额与含税金额。<br>
     * 折扣方式支持折扣率与单位折扣额；汇率不为0时同时计算本位币金额。
     *
     * @param amountInfo 金额计算参数
     * @return 回写计算结果后的 amountInfo
     */
    public static AmountInfo getAmount(AmountInfo amountInfo) {
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();
        // taxRate arrives as a percentage, so 13 becomes 0.13; dividing by 100 always terminates,
        // so no scale is needed.
        BigDecimal taxRate = amountInfo.getTaxRate().divide(HUNDRED);
        String discountType = amountInfo.getDiscountType();
        BigDecimal discountRate = amountInfo.getDiscountRate();
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();// 金额精度
        int settlePricePrecision = amountInfo.getSettlePricePrecision();// 单价精度
        int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
        BigDecimal exChangeRate = amountInfo.getExChangeRate();
        BigDecimal amount = ZERO;// 金额
        BigDecimal taxAmount = ZERO;// 税额
        BigDecimal discountAmount = ZERO;// 折扣金额
        BigDecimal amountAndTax = ZERO;// 含税金额
        // The tax flag decides which unit price drives the line: with isTax the tax-inclusive
        // price, otherwise the net price. If the driving price is null or zero, both prices are
        // reset to zero and every amount stays zero, even when the other price was supplied.
        if (qty != null && qty.compareTo(ZERO) != 0) {// 数量不为空
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                // 含税计算
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision,
                        BigDecimal.ROUND_HALF_UP);
                // A discount applies only when the rate is present and non-zero and the type is
                // set and is not the NULL type; otherwise the plain qty times price branch runs.
                if (discountRate != null && !StringUtils.isBlank(discountType)
                        && !discountType.equals(DiscountTypeEnum.NULL.getValue()) && discountRate.compareTo(ZERO) != 0) {
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 有值按照折扣率计算
                        discountRate = discountRate.divide(HUNDRED);
                        // With DISRATE the rate is a percentage of the inclusive line total: qty 2
                        // at 113 each with 10% gives a discount of 22.60 and a total of 203.40.
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        // With UNITDIS, discountRate holds a discount per unit, so 5 off each of 2
                        // units gives 10.00 and a total of 216.00.
                        discountAmount =
                                qty.multiply(discountRate).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    amountAndTax =
                            qty.multiply(priceAndTax).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                }
                // Tax is backed out of the inclusive total at 10 working digits before rounding,
                // and the net amount is taken as the difference, so amount plus tax equals
                // amountAndTax exactly: 203.40 gives tax 23.40 and amount 180.00.
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, BigDecimal.ROUND_HALF_UP).multiply(taxRate)
                        .setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
                // 不含税计算
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision,
                        BigDecimal.ROUND_HALF_UP);
                // On the net path the inclusive price is derived at price precision first, e.g.
                // 100 at 13% gives 113.00.
                if (discountRate != null && !StringUtils.isBlank(discountType)
                        && !discountType.equals(DiscountTypeEnum.NULL.getValue()) && discountRate.compareTo(ZERO) != 0) {
                    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 有值按照折扣率计算
                        discountRate = discountRate.divide(HUNDRED);
                        // With DISRATE the discount is reported on the inclusive price, while the
                        // net amount is cut by the same rate: qty 2, price 100 and 10% give a
                        // discount of 22.60 and an amount of 180.00.
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                        amount = qty.multiply(price).multiply(ONE.subtract(discountRate))
                                .setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        // With UNITDIS the per-unit discount is net, so the reported discount is
                        // grossed up by tax: 5 off each of 2 units gives 11.30, and the amount is
                        // 2 times 95, which is 190.00.
                        discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate))
                                .setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                        amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    amount = qty.multiply(price).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                }
                // Here tax is computed forward from the net amount and then added: 180.00 gives
                // 23.40 and a total of 203.40.
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
            } else {
                // 如果含税价格，不含税价格都为0，则所有金额为0
                priceAndTax = ZERO;
                price = ZERO;
            }
            // Local-currency values are filled only when both quantity and exchange rate are
            // non-zero; otherwise the cur fields keep whatever the caller set. With isTax the
            // local net is the total minus the tax, so the three values stay consistent after
            // separate rounding; e.g. rate 7 on tax 23.40 and total 203.40 gives 163.80, 1423.80
            // and a net of 1260.00.
            if (exChangeRate.compareTo(ZERO) != 0) {
                BigDecimal curAmount = ZERO;
                BigDecimal curTaxAmount = ZERO;
                BigDecimal curAmountAndTax = ZERO;
                if (isTax) {
                    curTaxAmount =
                            taxAmount.multiply(exChangeRate).setScale(currencyAmtPrecision, BigDecimal.ROUND_HALF_UP);
                    curAmountAndTax = amountAndTax.multiply(exChangeRate).setScale(currencyAmtPrecision,
                            BigDecimal.ROUND_HALF_UP);
                    curAmount = curAmountAndTax.subtract(curTaxAmount);// 合计金额-合计税额
                } else {
                    curAmount = amount.multiply(exChangeRate).setScale(currencyAmtPrecision, BigDecimal.ROUND_HALF_UP);
                    curTaxAmount =
                            taxAmount.multiply(exChangeRate).setScale(currencyAmtPrecision, BigDecimal.ROUND_HALF_UP);
                    curAmountAndTax = curAmount.add(curTaxAmount);
                }
                amountInfo.setCurAmount(curAmount);
                amountInfo.setCurTaxAmount(curTaxAmount);
                amountInfo.setCurAmountAndTax(curAmountAndTax);
            }
        } else {// 数量为空或0 直接根据取出单价，按照数据的精度位调整即可
            // With no quantity, amount, tax and discount all come back as zero; on the tax path
            // the inclusive price is rounded before the net price is derived from it.
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                priceAndTax = priceAndTax.setScale(settlePricePrecision, BigDecimal.ROUND_HALF_UP);
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, BigDecimal.ROUND_HALF_UP);
            } else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
                price = price.setScale(settlePricePrecision, BigDecimal.ROUND_HALF_UP);
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, BigDecimal.ROUND_HALF_UP);
            } else {
                // 如果含税价格，不含税价格都为0，则所有金额为0
                priceAndTax = ZERO;
                price = ZERO;
            }
        }
        // Every output is written back, zeros included, so any values the AmountInfo held before
        // are overwritten.
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setAmount(amount);
        amountInfo.setDiscountAmount(discountAmount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);
        return amountInfo;
    }
}
