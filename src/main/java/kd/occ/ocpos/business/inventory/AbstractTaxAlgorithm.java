/*
 * Recalculates the tax-related values on a document's rows: net and tax-inclusive unit prices,
 * discounts, net, tax and gross amounts, and the same amounts converted at the header exchange
 * rate. calByChange handles header edits and calByEntryChange handles edits to one row; each picks
 * a calByXxx routine that runs private field calculators in a fixed order. The header flag istax
 * decides which value drives the rest. When it is set, tax-inclusive price and gross amount come
 * first and net values are split out of them; otherwise net values come first and tax is added on.
 * Every calculator reads and writes fields through the inherited getValue, getNullToZero and
 * setValue, so each one relies on the fields that earlier steps have already written.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * 含税未税 计算公式
 * 
 */
@SuppressWarnings({"unused","all"})
public abstract class AbstractTaxAlgorithm extends AbstractAlgorithm {

	// Shared logger. No code in this class writes to it.
	protected static Log log = LogFactory.getLog(AbstractTaxAlgorithm.class);

    // amountPrecision is the rounding scale for the row amounts (amount, taxamount, amountandtax,
    // discountamount). curAmountPrecision is the scale for the converted amounts (curamount,
    // curtaxamount, curamountandtax). The price precisions set the scale of every unit price and
    // unit discount. Nothing in this class changes the two price precisions, so they stay at 10.
    protected int amountPrecision = 2;
    protected int curAmountPrecision = 2;
    protected int pricePrecision = 10;
    protected int curPricePrecision = 10;

	// ZERO has scale 2, so a calculator that writes ZERO stores 0.00. ONE and ONEHUNDRED are the
	// bases for the (1 + rate/100) factors.
	public static final BigDecimal ONE = new BigDecimal("1.0");
	public static final BigDecimal ZERO = new BigDecimal("0.00");
	public static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");
	public static final int PRECISION_DEFAUL = 2;
	public static final int PRECISION_DEFAUL_DB = 10;

	public static final BigDecimal EXCHANGERATE_DEFAULT = new BigDecimal("1.0");
	// Upper bound enforced by setTaxAmountErrorTip on computed gross amounts.
	public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");


	// Reads amtprecision from the settlecurrency header object into amountPrecision, and from the
	// currency header object into curAmountPrecision. If a header object is null, the current
	// value of that field is kept.
	protected void initPrecision(){

        // 本位币精度
        DynamicObject currency =(DynamicObject)getValue("settlecurrency");
        if(currency!=null){
            amountPrecision = currency.getInt("amtprecision");
        }

        // 币别精度
        DynamicObject curCurrency =(DynamicObject)getValue("currency");
        if (curCurrency != null) {
            curAmountPrecision = curCurrency.getInt("amtprecision");
        }


    }


	// Returns true when the header key triggers a recalculation and false for any other key, in
	// which case nothing is written. currency, bizdate and exchangerate only rebuild the converted
	// amounts. settlecurrency rebuilds the row values from the converted amounts.
	public boolean calByChange(String key) {
		boolean hasCal = true;

		switch (key) {
		case "currency":
			calByExchangeRate();
			break;
		case "bizdate":
			calByExchangeRate();
			break;

		case "exchangerate":
			calByExchangeRate();
			break;

		case "settlecurrency":
			calBySettleCurrency();
			break;

		default:
			hasCal = false;
			break;
		}

		return hasCal;
	}


	

	
	/**
	 * 基于汇率重新计算
	 *
	 */
	private void calByExchangeRate() {
		// Goes through every row and recomputes only curamount, curtaxamount and curamountandtax
		// from the row amounts and the current exchange rate. Prices and row amounts stay as they
		// are.
		int size = getEntrySize();
		for (int i = 0; i < size; i++) {
			calEntryCurFileds(i);
		}
	}

	// The converted amounts are the source here. Each row first divides them by the exchange rate
	// back into row amounts and then rebuilds tax, prices, discount and the actual prices. The
	// step order matters: tax needs the gross (or net) amount, the other amount needs the tax, the
	// unit price is solved from the amount, and the discount amount needs the recomputed
	// tax-inclusive price.
	private void calBySettleCurrency() {
		int size = getEntrySize();
		// With tax-inclusive pricing, curamountandtax drives the rest; otherwise curamount drives
		// the rest.
		if (hasTax()) {
			// 含税的
			for (int i = 0; i < size; i++) {
				calAmountAndTaxByCur(i);
                calTaxAmount(i);
				calCurTaxAmount(i);
                calAmount(i);
                calCurAmount(i);
				calTaxPriceByAmountAndTax(i);
				calPrice(i);
				calDiscountAmount(i);
				calActualPrice(i);
                calActualTaxPrice(i);
			}
		} else {
			// 非含税
			for (int i = 0; i < size; i++) {
                calAmountByCur(i);
                calTaxAmount(i);
                calCurTaxAmount(i);
                calAmountAndTax(i);
                calCurAmountAndTax(i);
				calPriceByAmount(i);
				calPriceAndTax(i);
				calDiscountAmount(i);
				calActualPrice(i);
                calActualTaxPrice(i);
			}
		}
	}
	// Handles an edit to a row field at index i. It returns false, and writes nothing, for keys it
	// does not handle. taxrate and taxrateid share the same recalculation.
	public boolean calByEntryChange(String key, int i) {
		boolean hasCal = true;

		switch (key) {
		case "qty":
			calByQty(i);
			break;

        case "qtyunit2nd":
            calByQty(i);
            break;

		case "price":
			calByPrice(i);
			break;

        case "taxrate":
        case "taxrateid":
			calByTaxRate(i);
			break;

		case "priceandtax":
			calByPriceAndTax(i);
			break;

		case "discounttype":
			calByDiscountType(i);
			break;

		case "discountrate":
			calByDiscountRate(i);
			break;

		case "discountamount":
			calByDiscountAmount(i);
			break;

		case "actualprice":
			calByActualPrice(i);
			break;
		case "actualtaxprice":
			calByActualTaxPrice(i);
			break;
		case "taxamount":
			calByTaxAmount(i);
			break;

		case "amount":
			calByAmount(i);
			break;

		case "amountandtax":
			calByAmountAndTax(i);
			break;

		default:
			hasCal = false;
			break;
		}

		return hasCal;
	}
	
	/**
	 * 基于数量重新计算
	 * 
	 * @param i
	 */
	protected void calByQty(int i) {
		// A quantity change keeps whichever unit price drives the current tax mode and derives the
		// other one. The steps then run in order: discount amount (which needs priceandtax and
		// qty), row amounts, converted amounts, and finally the actual prices, which read the new
		// discount and amounts.
		if (hasTax()) {
			// 含税
			calPrice(i);
		} else {
			// 非含税
			calPriceAndTax(i);
		}

		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}
	/**
	 * 基于价格重新计算
	 * 
	 * @param i
	 */
	protected void calByPrice(int i) {
		// The net price was edited, so the tax-inclusive price is derived from it first. Every
		// later step reads priceandtax.
		calPriceAndTax(i);
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}
	/**
	 * 基于税率重新计算
	 * 
	 * @param i
	 */
	protected void calByTaxRate(int i){
        // When the tax rate changes, the price that drives the current mode is kept. With
        // tax-inclusive pricing, price is re-derived from priceandtax; otherwise priceandtax is
        // re-derived from price.
        if (hasTax()) {
            //含税
            calByPriceAndTax(i);
        } else {
            //非含税
            calByPrice(i);
        }
    }

	/**
	 * 基于含税价重新计算
	 * 
	 * @param i
	 */
	protected void calByPriceAndTax(int i) {
		// The tax-inclusive price was edited. The net price is split out of it, and then the same
		// chain as a quantity change runs.
		calPrice(i);
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}

	/**
	 * 基于折扣方式重新计算
	 * 
	 * @param i
	 */
	protected void calByDiscountType(int i) {
		// Changing the discount type reinterprets the existing discountrate under the new type and
		// rebuilds everything that depends on it.
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}

	/**
	 * 基于折扣额重新计算
	 * 
	 * @param i
	 */
	protected void calByDiscountAmount(int i) {
		// The reverse of calByDiscountRate: the rate is solved from the entered discount amount.
		// The amount itself is not recomputed, so the value the user typed stays as entered.
		calDiscountRate(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}

	/**
	 * 基于折扣率重新计算
	 * 
	 * @param i
	 */
	protected void calByDiscountRate(int i) {
		// The rate was edited, so the discount amount is recomputed from it before the amounts are
		// rebuilt.
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}
	// The user typed the tax directly. Unit prices and the edited tax stay as they are. With
	// tax-inclusive pricing, amount becomes amountandtax minus tax; otherwise amountandtax becomes
	// amount plus tax. The converted amounts follow.
	protected void calByTaxAmount(int i){
        //含税价
        if(hasTax()){
            calCurTaxAmount(i);
            calAmount(i);
            calCurAmount(i);

        }else{
            //非含税
            calCurTaxAmount(i);
            calAmountAndTax(i);
            calCurAmountAndTax(i);
        }
    }

	/**
	 * 基于折后价反算，不会改变数量
	 * 
	 * @param i
	 */
	protected void calByActualPrice(int i) {
		// The discount rate is back-solved from the entered actualprice against price. actualprice
		// is not written again, but actualtaxprice is refreshed at the end.
		calDiscountRateByActualPrice(i);
		calDiscountAmount(i);
		calEntryAmountFileds(i);
		calEntryCurFileds(i);
        calActualTaxPrice(i);
	}
	/**
	 * 基于折后含税价，不会改变数量
	 * 
	 * @param i
	 */
	protected void calByActualTaxPrice(int i) {
        // The discount rate is back-solved from actualtaxprice against priceandtax, and then the
        // discount amount is derived.
        calDiscountRateByActualTaxPrice(i);
        calDiscountAmount(i);
        // With tax-inclusive pricing, the gross amount is built from priceandtax, qty and the
        // rate, and tax and net are split out of it. Otherwise net is built first, and tax and
        // gross are added on.
        if(hasTax()){
            calAmountAndTaxByActualTaxPrice(i);
            calTaxAmount(i);
            calAmount(i);
        }else{
            calAmount(i);
            calTaxAmount(i);
            calAmountAndTax(i);
        }
            // actualtaxprice is the edited field, so only actualprice is refreshed here.
            calEntryCurFileds(i);
            calActualPrice(i);


    }


	/**
	 * 基于金额重新计算
	 * 
	 * @param i
	 */
	protected void calByAmount(int i) {
        // amount was edited. Tax, gross and the converted values are derived from it first,
        // because the unit price back-solve and the discount step read these values.
        calCurAmount(i);
        calTaxAmount(i);
        calCurTaxAmount(i);
        calAmountAndTax(i);
        calCurAmountAndTax(i);
		// Solves the net unit price from the entered amount, then derives the tax-inclusive price
		// and the discount from it.
		calPriceByAmount(i);
		calPriceAndTax(i);
		calDiscountAmount(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}
	/**
	 * 基于含税金额重新计算
	 * 
	 * @param i
	 */
	protected void calByAmountAndTax(int i) {
        // amountandtax was edited. Its converted value, the tax and the net amount come before the
        // unit prices are solved from it.
        calCurAmountAndTax(i);
        calTaxAmount(i);
        calCurTaxAmount(i);
        calAmount(i);
        calCurAmount(i);
		// Back-solves priceandtax from the gross amount; price is then split out of it.
		calTaxPriceByAmountAndTax(i);
		calPrice(i);
		calDiscountAmount(i);
		calActualPrice(i);
        calActualTaxPrice(i);
	}
	
	
	/**
	 * 计算未税价,含税价除(1+税率/100)
	 * 
	 * @param i
	 */
	private void calPrice(int i) {
		// Example: priceandtax 113 and taxrate 13 give 113 / 1.13 = 100, stored at pricePrecision
		// (10 places).
		BigDecimal taxPrice = getNullToZero("priceandtax", i);
		BigDecimal taxRate = getNullToZero("taxrate", i);
		BigDecimal price = ZERO;
		if (taxPrice != null) {
			// Dividing by 100 at the rate's own scale plus 2 keeps the conversion exact. For
			// example, 13 becomes 0.13 and 13.5 (scale 1) becomes 0.135 (scale 3).
			taxRate = taxRate == null ? ZERO : taxRate.divide(ONEHUNDRED, taxRate.scale() + PRECISION_DEFAUL,
					BigDecimal.ROUND_HALF_UP);
			price = taxPrice.divide(ONE.add(taxRate), pricePrecision,
					BigDecimal.ROUND_HALF_UP);
		}

		setValue("price", price, i);
	}
	
	/**
	 * 计算含税价，未税价乘以（1+税率/100）
	 */
	private void calPriceAndTax(int i) {
		// Example: price 100 and taxrate 13 give 100 × 1.13 = 113, rounded to pricePrecision.
		BigDecimal price = getNullToZero("price", i);
		BigDecimal taxRate = getNullToZero("taxrate", i);
		BigDecimal taxPrice = ZERO;

		taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + PRECISION_DEFAUL,
				BigDecimal.ROUND_HALF_UP);
		taxPrice = price.multiply(ONE.add(taxRate));
        taxPrice = taxPrice.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        setValue("priceandtax", taxPrice, i);
	}
	
	/**
	 * 基于金额反算单价
	 * 
	 * @param i
	 */
    protected void calPriceByAmount(int i){
        // The inverse of calAmount's non-tax branch. The discount is removed so that the solved
        // price is the price before discount.
        String discountType = (String) getValue("discounttype", i);
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero("qty", i);

        // With zero quantity the method returns early. The division is skipped and price is not
        // written, so the old price stays.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal amount = getNullToZero("amount", i);
        if (StringUtils.isEmpty(discountType)) {
            // 无扣减
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            BigDecimal discount = getNullToZero("discountrate", i);
            switch (discountTypeEnum) {

                case DISRATE:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            // A percentage is turned into a fraction only when it is non-zero.
                            // Example: 10 becomes 0.10, and amount 180 with qty 2 gives 180 / (2 ×
                            // 0.90) = 100.
                            discount = discount.divide(ONEHUNDRED, discount.scale() + PRECISION_DEFAUL,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        // A 100% discount leaves nothing to divide by, so price stays zero.
                        if (discount.compareTo(ONE) != 0) {
                            price = amount.divide((qty.multiply(BigDecimal.ONE.subtract(discount))), pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case UNITDIS:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        // A unit discount is added back. Example: amount 180, qty 2 and discount 5
                        // give 90 + 5 = 95.
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }

                    break;
                case NULL:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty,pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }

                    break;
                default:
                    break;
            }
        }
        setValue("price", price, i);
    }
	
	/**
	 * 基于含税金额计算含税单价
	 */
	protected void calTaxPriceByAmountAndTax(int i) {
		// Same solve as calPriceByAmount, applied to the gross amount, and the result is written
		// to priceandtax.
		String discountType = (String) getValue("discounttype", i);
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal qty = getNullToZero("qty", i);
		// Zero quantity returns without writing anything, so the old priceandtax stays.
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal itemAmount = getNullToZero("amountandtax", i);
        if (StringUtils.isEmpty(discountType)) {
            // 无扣减
            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            BigDecimal discount = getNullToZero("discountrate", i);
            switch (discountTypeEnum) {
                case DISRATE:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            discount = discount.divide(ONEHUNDRED, discount.scale() + PRECISION_DEFAUL,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        if (discount.compareTo(ONE) != 0) {
                            // Example: amountandtax 203.40, qty 2 and rate 10 give 203.40 / 1.80 =
                            // 113.
                            taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case UNITDIS:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        // Unit discount added back. Example: 216 / 2 + 5 = 113.
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case NULL:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                default:
                    break;
            }
        }
		setValue("priceandtax", taxPrice, i);
	}
	
	
	/**
	 * 计算折扣率：比例折扣为折扣额*100/(数量*含税价)，
	 * 金额折扣为折扣额除以数量（非含税时再除以1+税率/100）
	 *
	 * @param i
	 */
	private void calDiscountRate(int i) {
        // The rate keeps 4 decimals for percentages. Unit discounts use pricePrecision.
        int discountRatePrecision = 4;
		BigDecimal taxPrice = getNullToZero("priceandtax",i);
		BigDecimal taxRate = getNullToZero("taxrate", i);
		BigDecimal qty = getNullToZero("qty", i);
		BigDecimal discountAmount = getNullToZero("discountamount",i);
		String discountType = (String) getValue("discounttype", i);

		BigDecimal discountRate = BigDecimal.ZERO;

        // With zero qty, zero priceandtax or an empty discount type the rate written is 0, which
        // keeps the divisions below from running with a zero divisor.
        if(BigDecimal.ZERO.compareTo(qty)!=0&&BigDecimal.ZERO.compareTo(taxPrice)!=0&&StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
			switch (discountTypeEnum) {
			case DISRATE:// 比例折扣
				// Example: discountamount 22.60, qty 2 and priceandtax 113 give 2260 / 226 =
				// 10.0000 (%).
				discountRate = discountAmount.multiply(ONEHUNDRED).divide(qty.multiply(taxPrice), discountRatePrecision,
						BigDecimal.ROUND_HALF_UP);
				break;
			case UNITDIS:// 金额折扣
			    if (hasTax()) {
                    // 含税
                    discountRate = discountAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    // 非含税
                    taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP);
                    // The discount amount is tax-inclusive, so in non-tax mode it is divided by (1
                    // + rate) to get a net unit discount. Example: 11.30 / (2 × 1.13) = 5.
                    discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), pricePrecision, BigDecimal.ROUND_HALF_UP);
                }
				break;
			default:
				break;
			}
		}

		setValue("discountrate", discountRate, i);
	}
	
	/**
	 * 基于单位折后价重新计算折扣率
	 * 
	 *
	 */
    protected void calDiscountRateByActualPrice(int i) {
        // Solves the rate that turns price into actualprice. The result is a percentage for
        // DISRATE and a per-unit difference for UNITDIS.
        int discountRatePrecision = 4;
        BigDecimal price = getNullToZero("price", i);
        BigDecimal actualPrice = getNullToZero("actualprice", i);
		String discountType = (String) getValue("discounttype",i);

		BigDecimal discountRate = BigDecimal.ZERO;
        if(StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
			switch (discountTypeEnum) {
			case DISRATE:// 比例折扣
			    if(BigDecimal.ZERO.compareTo(price)!=0){
                    // Example: price 100 and actualprice 90 give (10 × 100) / 100 = 10.0000 (%). A
                    // zero price leaves the rate at 0.
                    discountRate = price.subtract(actualPrice).multiply(ONEHUNDRED).divide(price, discountRatePrecision,
                            BigDecimal.ROUND_HALF_UP);
                }
				break;
			case UNITDIS:// 金额折扣
				// The unit discount is the plain difference, with no rounding. Example: 100 − 90 =
				// 10.
				discountRate = price.subtract(actualPrice);
				break;
			default:
				break;
			}
		}

		setValue("discountrate", discountRate, i);
	}

	/**
	 * 基于单位折后含税价重新计算折扣率,
	 * 折后含税单价与原含税单价
	 *
	 */
    private void calDiscountRateByActualTaxPrice(int i) {
        // Same as calDiscountRateByActualPrice, but it compares actualtaxprice with priceandtax.
        int discountRatePrecision = 4;
		BigDecimal price = getNullToZero("priceandtax", i);
		BigDecimal actualPrice = getNullToZero("actualtaxprice", i);
		String discountType = (String) getValue("discounttype", i);

		BigDecimal discountRate = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
			switch (discountTypeEnum) {
			case DISRATE:// 比例折扣
                if (BigDecimal.ZERO.compareTo(price) != 0) {
                    discountRate = price.subtract(actualPrice).multiply(ONEHUNDRED).divide(price, discountRatePrecision,
                            BigDecimal.ROUND_HALF_UP);
                }

				break;
			case UNITDIS:// 金额折扣
				// Example: priceandtax 113 and actualtaxprice 108 give a unit discount of 5.
				discountRate = price.subtract(actualPrice);
				break;
			default:
				break;
			}
        }

		setValue("discountrate",discountRate,i);
	}
	
	
	/**
	 * 计算折扣额：比例折扣为含税价*数量*折扣率/100，
	 * 金额折扣为数量*单位折扣（非含税时再乘以1+税率/100）
	 * 
	 * @param i
	 */
	public void calDiscountAmount(int i) {
		// The result is always tax-inclusive: percentages apply to priceandtax, and in non-tax
		// mode unit discounts are grossed up by the tax rate. An empty discount type writes 0.
		BigDecimal price = getNullToZero("priceandtax", i);
		BigDecimal qty = getNullToZero("qty", i);
		BigDecimal discountRate = getNullToZero("discountrate", i);

		String discountType = (String) getValue("discounttype", i);
		BigDecimal discountAmount = BigDecimal.ZERO;
        if(StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
			switch (discountTypeEnum) {
			case DISRATE:
				// Example: 113 × 2 × 0.10 = 22.60, rounded to amountPrecision.
				discountAmount = price.multiply(qty)
						.multiply(discountRate.divide(ONEHUNDRED, discountRate.scale() + PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP))
						.setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
				break;
			case UNITDIS:// 金额折扣
                if (hasTax()) {
                    // 含税
                    discountAmount = qty.multiply(discountRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    // 非含税
                    BigDecimal taxRate = getNullToZero("taxrate", i);
                    taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP);
                    // Example: qty 2, unit discount 5 and taxrate 13 give 2 × 5 × 1.13 = 11.30.
                    discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
				break;
			default:
				break;
			}
		}
		
		setValue("discountamount", discountAmount, i);
	}
	
	/**
	 * 计算折后单位价格，无折扣额时取单价，否则金额除以数量
	 * 
	 * @param i
	 */
	private void calActualPrice(int i) {
        // With no discount the actual price equals price. With a discount it is amount / qty,
        // which already has the discount taken off. A zero amount or zero qty writes 0.
        BigDecimal discountAmount = getNullToZero("discountamount", i);
        //折扣额与折后价之间的联动
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal price = getNullToZero("price", i);
            setValue("actualprice", price, i);
        } else {

            BigDecimal amount = getNullToZero("amount", i);
            BigDecimal qty = getNullToZero("qty", i);

            // Example: amount 180 and qty 2 give 90 at pricePrecision.
            if(BigDecimal.ZERO.compareTo(amount)!=0&&BigDecimal.ZERO.compareTo(qty)!=0) {
                BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                setValue("actualprice", price, i);
            }else{
                setValue("actualprice", BigDecimal.ZERO, i);
            }
        }
	}
	/**
	 * 计算折后含税单位价格，无折扣额时取含税单价，否则含税金额除以数量
	 *
	 * @param i
	 */
	private void calActualTaxPrice(int i) {
        // Mirrors calActualPrice using amountandtax and priceandtax. Example: 203.40 / 2 = 101.70.
        BigDecimal discountAmount = getNullToZero("discountamount", i);
        //折扣额与折后含税价之间的联动
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal taxPrice = getNullToZero("priceandtax", i);
            setValue("actualtaxprice", taxPrice, i);
        } else {


        BigDecimal amountAndTax = getNullToZero("amountandtax", i);
        BigDecimal qty = getNullToZero("qty", i);

        // Both checks keep the division from running with a zero quantity.
        if(BigDecimal.ZERO.compareTo(amountAndTax)!=0&&BigDecimal.ZERO.compareTo(qty)!=0) {
            BigDecimal taxPrice = amountAndTax.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            setValue("actualtaxprice", taxPrice, i);
        }else{
            setValue("actualtaxprice", BigDecimal.ZERO, i);
        }
	}
    }
	
	// Builds the gross amount from priceandtax, qty and the discount rate without using
	// discountamount. In the branch without tax pricing, gross is the sum of the amount and tax
	// already stored.
	private void calAmountAndTaxByActualTaxPrice(int i) {
        if (hasTax()) {
			BigDecimal priceAndTax = getNullToZero("priceandtax", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal taxAmount = BigDecimal.ZERO;
			BigDecimal discountRate = getNullToZero("discountrate", i);
            String discountType = (String) getValue("discounttype", i);
            if (StringUtils.isNotEmpty(discountType)) {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                switch (discountTypeEnum) {
                    case DISRATE:
                        // Example: 113 × 2 × (1 − 0.10) = 203.40.
                        taxAmount = priceAndTax.multiply(qty).multiply(BigDecimal.ONE
                                .subtract(discountRate.divide(ONEHUNDRED, discountRate.scale() + PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP)))
                                .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    case UNITDIS:
                        // Example: 2 × (113 − 5) = 216.00.
                        taxAmount = qty.multiply(priceAndTax.subtract(discountRate)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    case NULL:
                        taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    default:
                        break;
                }
			} else {
				taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
            setValue("amountandtax", taxAmount, i);
		} else {
			// Here the stored amount and taxamount are added without rounding.
			BigDecimal amount = getNullToZero("amount", i);
			BigDecimal tax = getNullToZero("taxamount", i);
			BigDecimal taxAmount = amount.add(tax);
            setValue("amountandtax", taxAmount, i);
        }
    }


    // In tax-inclusive mode, gross is qty × priceandtax minus the already computed discountamount,
    // so calDiscountAmount must run first. Example: 226 − 22.60 = 203.40. In the other mode, gross
    // is amount plus tax. Both results are checked against the system maximum before they are
    // stored.
    private void calAmountAndTax(int i) {
        if (hasTax()) {
			BigDecimal priceAndTax = getNullToZero("priceandtax", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal taxAmount = BigDecimal.ZERO;
			BigDecimal discountAmount = getNullToZero("discountamount", i);
			taxAmount = qty.multiply(priceAndTax).subtract(discountAmount).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            setTaxAmountErrorTip(taxAmount);
            setValue("amountandtax", taxAmount, i);
		} else {
			BigDecimal amount = getNullToZero("amount", i);
			BigDecimal tax = getNullToZero("taxamount", i);
			BigDecimal taxAmount = amount.add(tax);
            setTaxAmountErrorTip(taxAmount);
			setValue("amountandtax", taxAmount, i);
		}
	}

    // Throws KDBizException when the value is above MAX_BIGDECIMAL_VALUE. A value equal to the
    // maximum passes.
    public static void setTaxAmountErrorTip(BigDecimal taxAmount) {
        if (taxAmount.compareTo(MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException("金额超过系统预制最大值[9999999999999]，请检查录入相关数据！");
        }
    }
	// Converts curamountandtax back into a row amount by dividing by the header exchange rate.
	// Example: 791.00 / 7 = 113.00. A zero rate or a zero source writes 0.
	private void calAmountAndTaxByCur(int i) {

        BigDecimal exchangeRate = getNullToZero("exchangerate");
        BigDecimal curAmountAndTax = getNullToZero("curamountandtax", i);
        BigDecimal amountAndTax = BigDecimal.ZERO;

        if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmountAndTax.compareTo(BigDecimal.ZERO) != 0) {
            amountAndTax = curAmountAndTax.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
       setValue("amountandtax", amountAndTax, i);
	}
	/**
	 * 计算本币含税金额
	 * 
	 * @param i
	 */
    private void calCurAmountAndTax(int i) {
        // In tax-inclusive mode the gross amount is converted directly. Example: 203.40 × 7 =
        // 1423.80 at curAmountPrecision. Otherwise it is the sum of the two converted parts, which
        // were computed first.
        if(hasTax()){
            BigDecimal taxAmount=getNullToZero("amountandtax",i);
            BigDecimal exchangerate =getNullToZero("exchangerate");
            BigDecimal localTaxAmount=taxAmount.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
            setValue("curamountandtax",localTaxAmount,i);
        }else{
            BigDecimal localAmount=getNullToZero("curamount",i);
            BigDecimal localTax=getNullToZero("curtaxamount", i);
            // Summing the already rounded parts keeps curamount + curtaxamount equal to
            // curamountandtax exactly.
            setValue("curamountandtax",localAmount.add(localTax),i);
        }
	}

	/**
	 * 计算税额：含税时为含税金额*税率/(1+税率)，非含税时为金额*税率（税率按百分比）
	 * 
	 * @param i
	 */
	private void calTaxAmount(int i) {
	    // Tax-inclusive tax is extracted from the gross amount. Non-tax tax is added on top of the
	    // net amount. A zero amount or zero rate writes ZERO.
	    if(hasTax()){//含税价
	    		BigDecimal taxAmount = getNullToZero("amountandtax",i);
	    		BigDecimal taxRate = getNullToZero("taxrate",i);
	    		BigDecimal tax = ZERO;
	    		if(taxAmount.compareTo(BigDecimal.ZERO)!=0&&taxRate.compareTo(BigDecimal.ZERO)!=0){
	    			taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() +PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP);
					// Example: 113 × 0.13 / 1.13 = 13.00.
					tax = taxAmount.multiply(taxRate).divide(taxRate.add(ONE), amountPrecision, BigDecimal.ROUND_HALF_UP);
	    		}
	    		setValue("taxamount",tax,i);
	    		
	    }else{//不含税的
	    		 BigDecimal amount = getNullToZero("amount",i);
					BigDecimal taxRate = getNullToZero("taxrate",i);
					BigDecimal tax = ZERO;
					if(amount.compareTo(BigDecimal.ZERO)!=0&&taxRate.compareTo(BigDecimal.ZERO)!=0){
						taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale()+PRECISION_DEFAUL, BigDecimal.ROUND_HALF_UP);
						// Example: 100 × 0.13 = 13.00.
						tax = amount.multiply(taxRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					}
					
					setValue("taxamount",tax,i);
	    }
	}
	
	/**
	 * 计算本币税额
	 * 
	 * @param i
	 */
	private void calCurTaxAmount(int i) {
        // Converts the row tax at the header exchange rate. Example: 13.00 × 7 = 91.00, rounded to
        // curAmountPrecision.
        BigDecimal tax = getNullToZero("taxamount", i);
        BigDecimal exchangerate = getNullToZero("exchangerate");
        BigDecimal localTax = tax.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);

        setValue("curtaxamount", localTax, i);
	}
	
	/**
	 * 计算未税金额：含税时为含税金额减税额，非含税时按单价、数量和折扣计算
	 */
	private void calAmount(int i) {
			// In tax-inclusive mode, net is whatever is left after tax, so amount + taxamount
			// always equals amountandtax. The tax must therefore already be computed.
			if(hasTax()){
					BigDecimal taxAmount = getNullToZero("amountandtax",i);
					BigDecimal tax = getNullToZero("taxamount",i);
					BigDecimal amount = taxAmount.subtract(tax);
					setValue("amount",amount,i);
		} else {
			BigDecimal price = getNullToZero("price", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal discountRate = getNullToZero("discountrate", i);
			String discountType = (String) getValue("discounttype", i);

            if (StringUtils.isNotEmpty(discountType)) {
				DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
				switch (discountTypeEnum) {
				case DISRATE:
					BigDecimal reDiscountRate = discountRate.divide(ONEHUNDRED, discountRate.scale() + PRECISION_DEFAUL,
							BigDecimal.ROUND_HALF_UP);
					// Example: 100 × 2 × 0.90 = 180.00.
					amount = price.multiply(qty).multiply(BigDecimal.ONE.subtract(reDiscountRate)).setScale(amountPrecision,
							BigDecimal.ROUND_HALF_UP);
					break;
				case UNITDIS:
					// Example: 2 × (100 − 5) = 190.00.
					amount = qty.multiply(price.subtract(discountRate)).setScale(amountPrecision,
							BigDecimal.ROUND_HALF_UP);
					break;
				case NULL:
					amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
					break;
				default:
					break;
				}
			}else{
				amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			}

			setValue("amount", amount, i);
        }


	}

    // Non-tax counterpart of calAmountAndTaxByCur. Example: curamount 700 at rate 7 gives 100.00.
    // A zero rate or zero source writes 0.
    private void calAmountByCur(int i) {

        BigDecimal exchangeRate = getNullToZero("exchangerate");
        BigDecimal curAmount = getNullToZero("curamount", i);
        BigDecimal amount = BigDecimal.ZERO;

        if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmount.compareTo(BigDecimal.ZERO) != 0) {
            amount = curAmount.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
        setValue("amount", amount, i);
    }
	/**
	 * 计算本币不含税金额
	 * 
	 * @param i
	 */

    private void calCurAmount(int i) {
    	
          // In tax-inclusive mode, curamount is the difference of the two converted values, which
          // must already be computed. Otherwise curamount is amount converted at the exchange
          // rate.
          if(hasTax()){
        	  BigDecimal LocalTaxAmount=getNullToZero("curamountandtax",i);
              BigDecimal LocalTax=getNullToZero("curtaxamount", i);
              setValue("curamount",LocalTaxAmount.subtract(LocalTax),i);
          }else{
        	  BigDecimal amount=getNullToZero("amount",i);
              BigDecimal exchangerate =getNullToZero("exchangerate");
              BigDecimal localTaxAmount=amount.multiply(exchangerate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
              setValue("curamount",localTaxAmount,i);
          }
    }
	
	/**
	 * 计算金额相关字段（金额、税额、含税金额）
	 * 
	 * @param i
	 */
	protected void calEntryAmountFileds(int i) {
		// Order by mode. Tax-inclusive: gross from price and discount, then tax extracted from it,
		// then net as the remainder. Non-tax: net from price and discount, then tax on top, then
		// gross as the sum. Each step reads the value written by the step before it.
		if (hasTax()) {
			// 含税的
			calAmountAndTax(i);
            calTaxAmount(i);
			calAmount(i);
		} else {
			// 非含税
			calAmount(i);
            calTaxAmount(i);
			calAmountAndTax(i);
		}
	}


	/**
	 * 计算金额
	 */
	protected void calEntryAmountFiledsValue(int i){
		// Writes amount as qty × price with no discount and no tax-mode handling.
		calAmountValue(i);}
		/**
		 * 计算金额，没有折扣时的金额(赋值) 金额=原价*数量
		 */
		private void calAmountValue(int i) {
			// Example: price 100 and qty 2 give 200.00 at amountPrecision.
			BigDecimal price = getNullToZero("price", i);
			BigDecimal qty = getNullToZero("qty", i);
			BigDecimal amount = BigDecimal.ZERO;
            amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
		
			setValue("amount", amount, i);
			
		}
	
	
	
	/**
	 * 计算本币相关字段
	 * 
	 * @param i
	 */
	protected void calEntryCurFileds(int i) {

		// Same ordering as calEntryAmountFileds, applied to the converted amounts. The last field
		// in each branch is a sum or difference of the rounded others, so the three always
		// reconcile.
		if (hasTax()) {
			// 含税
			calCurAmountAndTax(i);
            calCurTaxAmount(i);
			calCurAmount(i);
		} else {
			// 非含税
			calCurAmount(i);
            calCurTaxAmount(i);
			calCurAmountAndTax(i);
		}
	}

	/**
	 * 是否有税判断
	 */
	public boolean hasTax() {
			// Reads the header field istax and unboxes it as Boolean. Every tax-mode branch in
			// this class depends on it.
			boolean isTax = (Boolean) getValue("istax");
			return isTax;
	}

	
	

}
