package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 购物车帮助类。使用静态类调用的方式
 *
 */
public class OlstoreCartHelper {

	/**
	 * One processor instance is shared by all static calls; every method delegates to it.
	 */
	private static final OlstoreCartProcessor processer = new OlstoreCartProcessor();

	/**
	 * 功能描述：获取当前客户，用户的OnlineStore购物车列表
	 *
	 * @param userId 用户ID
	 * @param customerId 客户ID
	 * @param isOnlinePurchase 购物车状态
	 * @param page 页码
	 * @param pageSize 每页条数
	 * @return 购物车列表
	 */
	public static DynamicObjectCollection getOlstoreCartList(long userId, long customerId, int isOnlinePurchase, int page, int pageSize) {
		return processer.getOlstoreCartList(userId, customerId, isOnlinePurchase, page, pageSize);
	}
	/**
	 * 通过购物车ID更新数量
	 */
	public static void updateCartQtyById(long cartId, BigDecimal qty) {
		processer.updateCartQtyById(cartId,qty);
	}


	/**
	 * 通过购物车ID删除购物车
	 *
	 * @param cartIds 待删除的购物车ID
	 */
	@SdkDeprecated
	public static void deleteCartById(List<Object> cartIds) {
		processer.deleteCartById(cartIds);
	}

	/**
	 * 添加购物车
	 *
	 * @param customerId 客户ID
	 * @param memberId  购买会员
	 * @param itemId  商品ID
	 * @param unitId 单位
	 * @param auptyId 辅助属性
	 * @param barcodeId 条码
	 * @param qty 本次购物发生数量
	 * @param isOnlinePurchase 是否线上购物车
	 */
	public static void addCart(long customerId, long memberId, long itemId, long unitId, long auptyId, long barcodeId, BigDecimal qty,int isOnlinePurchase){
		processer.addCart(customerId,memberId,itemId,unitId,auptyId,barcodeId, qty,isOnlinePurchase);
	}

	/**
	 * 获取购物车内容
	 *
	 * @param cartIds 购物车ID
	 * @return 内容
	 */
	public static DynamicObjectCollection getOlstoreCartList(List<Object> cartIds) {
		return processer.getOlstoreCartList(cartIds);
	}

	/**
	 * Returns the quantity of the matching cart row for this customer, member, item and aux
	 * property, or zero when none exists.
	 */
	public static BigDecimal getOlstoreCartCount(long customerId, long memberId, long itemId,long auxptyId,int isOnlinePurchase) {
		BigDecimal cartNum = BigDecimal.ZERO;
		//调用根据条件查询方法，确定是否已经添加进购物车
		DynamicObject data = processer.searchCart(customerId, memberId,itemId,auxptyId, isOnlinePurchase);
		if(data != null) {
			cartNum=data.getBigDecimal("qty");
		}
		return cartNum;
	}

}
