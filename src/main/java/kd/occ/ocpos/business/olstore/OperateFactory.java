/*
 * Maps operation codes for self-pickup online-store actions to handler instances that are built
 * once when the class loads and shared by every caller.
 */
package kd.occ.ocpos.business.olstore;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class OperateFactory {
    private static final Map<String, IOlStoreOperate> pickUpOperateMap = new HashMap<String, IOlStoreOperate>(16);
    static{
        pickUpOperateMap.put("selectproperty", new SelfPickUpSelectProperty());
        pickUpOperateMap.put("addcart", new SelfPickUpAddCart());
        pickUpOperateMap.put("createorder", new SelfPickUpCreateOrder());
        pickUpOperateMap.put("reserve", new SelfPickUpReserve());
        pickUpOperateMap.put("cancelorder", new SelfPickUpCancelOrder());
    }
    /**
     * 根据操作类型获取对应的操作实现
     * @param operation
     * @return
     */
    public static IOlStoreOperate getOperate(String operation) {
        IOlStoreOperate operate = pickUpOperateMap.get(operation);
        // The lookup is exact, so a code that is not one of the five keys raises the business
        // exception instead of returning null.
        if(null == operate){
            throw new KDBizException("没有对应的库存策略");
        }
        return operate;
    }
}
