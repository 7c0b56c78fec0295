// Replacement for the suite's ocdbd UserService: members (ocdbd_user), their delivery addresses (ocdbd_useraddress) and a channel's consultant, on the store.
package kd.occ.ocdbd.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;

/**
 * Members are ocdbd_user records (name, mobile, channel, developer). A delivery address is an
 * ocdbd_useraddress record: user, addresstype (ocdbd_addresstype), name (consignee), phone,
 * districtid (bd_admindivision), address and defaultaddress; a user has at most one default
 * address. A channel's consultants are its ocdbd_channeluser records (owner, sysuser, isdefault).
 * Replies: see {@link RemoteSupport#ok} and {@link RemoteSupport#fail}; an address in a reply is
 * {id, userId, addressTypeId, name, phone, districtId, address, defaultAddress}.
 */
public class UserService {

    public static final String USER = "ocdbd_user";
    public static final String ADDRESS = "ocdbd_useraddress";
    public static final String ADDRESS_TYPE = "ocdbd_addresstype";
    public static final String CHANNEL_USER = "ocdbd_channeluser";

    /** data: the address types, [{id, number, name}]. */
    public static JSONObject queryAddressTypeList() {
        JSONArray types = new JSONArray();
        for (DynamicObject type : RemoteSupport.list(ADDRESS_TYPE)) {
            JSONObject item = new JSONObject();
            item.put("id", RemoteSupport.toLong(type.getPkValue()));
            item.put("number", type.getString("number"));
            item.put("name", type.getString("name"));
            types.add(item);
        }
        return RemoteSupport.ok(types);
    }

    /** data: the channel's consultant, its default channel user, else its first one. */
    public static JSONObject getChannelConsultant(GetChannelConsultantDTO dto) {
        long channelId = value(dto.getChannelId());
        DynamicObject[] users = RemoteSupport.list(CHANNEL_USER, "isdefault desc",
                new QFilter("owner", "=", channelId));
        if (users.length == 0) {
            return RemoteSupport.fail(String.format("渠道%s没有渠道顾问", channelId));
        }
        return RemoteSupport.ok(RemoteSupport.toJson(users[0]));
    }

    /** data: the user's addresses. */
    public static JSONObject queryAddressList(QueryAddressListDTO dto) {
        long userId = value(dto.getUserId());
        if (RemoteSupport.load(USER, userId) == null) {
            return unknownUser(userId);
        }
        JSONArray addresses = new JSONArray();
        for (DynamicObject address : addressesOf(userId)) {
            addresses.add(toAddress(address));
        }
        return RemoteSupport.ok(addresses);
    }

    /** data: the address, when it is the user's. */
    public static JSONObject queryAddressById(QueryAddressByIdDTO dto) {
        DynamicObject address = addressOf(value(dto.getUserId()), value(dto.getAddressId()));
        if (address == null) {
            return unknownAddress(dto.getUserId(), dto.getAddressId());
        }
        return RemoteSupport.ok(toAddress(address));
    }

    /**
     * data: a list of AddressVO, the default address (all addresses, the default first, when
     * queryAll); success false when the user has no default address.
     */
    public static JSONObject queryDefaultAddressByUserId(QueryDefaultAddressDTO dto) {
        long userId = value(dto.getUserId());
        List<DynamicObject> addresses = addressesOf(userId);
        DynamicObject defaultAddress = null;
        for (DynamicObject address : addresses) {
            if (address.getBoolean("defaultaddress")) {
                defaultAddress = address;
                break;
            }
        }
        if (defaultAddress == null) {
            return RemoteSupport.fail(String.format("会员%s没有默认收货地址", userId));
        }
        List<AddressVO> data = new ArrayList<>();
        data.add(toAddress(defaultAddress).toJavaObject(AddressVO.class));
        if (dto.isQueryAll()) {
            for (DynamicObject address : addresses) {
                if (address != defaultAddress) {
                    data.add(toAddress(address).toJavaObject(AddressVO.class));
                }
            }
        }
        return RemoteSupport.ok(data);
    }

    /** Sets the user's channel and developer (those given); data: the user. */
    public static JSONObject updateUserById(UpdateUserByIdDTO dto) {
        long userId = value(dto.getUserId());
        DynamicObject user = RemoteSupport.load(USER, userId);
        if (user == null) {
            return unknownUser(userId);
        }
        if (dto.getChannelId() != null) {
            user.set("channel", dto.getChannelId());
        }
        if (dto.getDeveloperId() != null) {
            user.set("developer", dto.getDeveloperId());
        }
        RemoteSupport.save(user);
        return RemoteSupport.ok(RemoteSupport.toJson(user));
    }

    /** Replaces the address's fields given; data: the address. */
    public static JSONObject updateAddress(UpdateAddressDTO dto) {
        long userId = value(dto.getUserId());
        DynamicObject address = addressOf(userId, value(dto.getAddressId()));
        if (address == null) {
            return unknownAddress(dto.getUserId(), dto.getAddressId());
        }
        if (dto.getAddressTypeId() != null) {
            address.set("addresstype", dto.getAddressTypeId());
        }
        if (dto.getName() != null) {
            address.set("name", dto.getName());
        }
        if (dto.getPhone() != null) {
            address.set("phone", dto.getPhone());
        }
        if (dto.getDistrictId() != null) {
            address.set("districtid", dto.getDistrictId());
        }
        if (dto.getAddress() != null) {
            address.set("address", dto.getAddress());
        }
        if (dto.getDefaultAddress() != null) {
            address.set("defaultaddress", dto.getDefaultAddress());
        }
        saveAddress(userId, address);
        return RemoteSupport.ok(toAddress(address));
    }

    /** Adds an address to the user; data: the new address. */
    public static JSONObject addAddress(AddAddressDTO dto) {
        long userId = value(dto.getUserId());
        if (RemoteSupport.load(USER, userId) == null) {
            return unknownUser(userId);
        }
        DynamicObject address = RemoteSupport.newRecord(ADDRESS);
        address.set("user", userId);
        address.set("addresstype", dto.getAddressTypeId());
        address.set("name", dto.getName());
        address.set("phone", dto.getPhone());
        address.set("districtid", dto.getDistrictId());
        address.set("address", dto.getAddress());
        address.set("defaultaddress", dto.isDefaultAddress());
        saveAddress(userId, address);
        return RemoteSupport.ok(toAddress(address));
    }

    /** Deletes the user's address; data: its id. */
    public static JSONObject deleteAddressById(DeleteAddressByIdDTO dto) {
        DynamicObject address = addressOf(value(dto.getUserId()), value(dto.getAddressId()));
        if (address == null) {
            return unknownAddress(dto.getUserId(), dto.getAddressId());
        }
        DeleteServiceHelper.delete(ADDRESS, new Object[]{address.getPkValue()});
        return RemoteSupport.ok(address.getPkValue());
    }

    /** data: the user record. */
    public static JSONObject queryUserById(QueryUserByIdDTO dto) {
        long userId = value(dto.getUserId());
        DynamicObject user = RemoteSupport.load(USER, userId);
        if (user == null) {
            return unknownUser(userId);
        }
        return RemoteSupport.ok(RemoteSupport.toJson(user));
    }

    /** The address with this id, or null. */
    static DynamicObject address(long addressId) {
        return RemoteSupport.load(ADDRESS, addressId);
    }

    static JSONObject toAddress(DynamicObject address) {
        JSONObject json = new JSONObject();
        json.put("id", RemoteSupport.toLong(address.getPkValue()));
        json.put("userId", RemoteSupport.id(address, "user"));
        json.put("addressTypeId", RemoteSupport.id(address, "addresstype"));
        json.put("name", address.getString("name"));
        json.put("phone", address.getString("phone"));
        json.put("districtId", RemoteSupport.id(address, "districtid"));
        json.put("address", address.getString("address"));
        json.put("defaultAddress", address.getBoolean("defaultaddress"));
        return json;
    }

    private static List<DynamicObject> addressesOf(long userId) {
        List<DynamicObject> addresses = new ArrayList<>();
        for (DynamicObject address : RemoteSupport.list(ADDRESS, new QFilter("user", "=", userId))) {
            addresses.add(address);
        }
        return addresses;
    }

    private static DynamicObject addressOf(long userId, long addressId) {
        DynamicObject address = address(addressId);
        return address != null && RemoteSupport.id(address, "user") == userId ? address : null;
    }

    /** Saves the address; a default address takes the flag off the user's other addresses. */
    private static void saveAddress(long userId, DynamicObject address) {
        RemoteSupport.save(address);
        if (!address.getBoolean("defaultaddress")) {
            return;
        }
        for (DynamicObject other : addressesOf(userId)) {
            if (!other.getPkValue().equals(address.getPkValue()) && other.getBoolean("defaultaddress")) {
                other.set("defaultaddress", Boolean.FALSE);
                RemoteSupport.save(other);
            }
        }
    }

    private static long value(Long id) {
        return id == null ? 0L : id;
    }

    private static JSONObject unknownUser(long userId) {
        return RemoteSupport.fail(String.format("会员%s不存在", userId));
    }

    private static JSONObject unknownAddress(Long userId, Long addressId) {
        return RemoteSupport.fail(String.format("会员%s没有收货地址%s", userId, addressId));
    }
}
