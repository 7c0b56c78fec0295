// Replacement for the suite's ocdbd MemberService: one delivery address by its id, from the store.
package kd.occ.ocdbd.servicehelper.remote;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Delivery addresses as {@link UserService} keeps them (ocdbd_useraddress).
 */
public class MemberService {

    /** data: the address ({@link UserService} shape); a failure reply for an unknown id. */
    public static JSONObject queryrAddressByAddrId(Long addressId) {
        DynamicObject address = UserService.address(addressId == null ? 0L : addressId);
        if (address == null) {
            return RemoteSupport.fail(String.format("收货地址%s不存在", addressId));
        }
        return RemoteSupport.ok(UserService.toAddress(address));
    }
}
