/*
 * Turns records picked in a list into new rows of an entry collection, adding one row per record
 * loaded. fillItemEntity collects the selected primary keys and uses the source form id to choose
 * one of four adders: items, item classes, brands or item labels. Each adder loads the records
 * with an id-in filter and appends rows of the collection's own row type, tagged with a type code
 * from 1 for an item to 4 for a label. Item rows also get the item's brand, class, one barcode and
 * one label that lists the item.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;

public class ItemHelper {
    /**
     * 填充商品对应的商品基础资料信息
     */
    public static void fillItemEntity(ListSelectedRowCollection returnDatas, DynamicObjectCollection itemEntitys, String formid) {
        List<Object> id = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // A form id outside the four cases adds nothing.
        switch (formid){
            case "ocdbd_iteminfo" : addItemInfo(itemEntitys, id, formid);    break;
            case "mdr_item_class" : addItemClass(itemEntitys, id, formid);   break;
            case "mdr_item_brand" : addItemBrand(itemEntitys, id, formid);   break;
            case "ocdbd_item_label" : addItemLabel(itemEntitys, id, formid); break;
            default: break;
        }
    }

    /**
     * 添加商品标签信息
     */
    public static void addItemLabel(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        DynamicObject[] labelInfo = BusinessDataServiceHelper.load(
                "ocdbd_item_label",
                "id",
                new QFilter[]{
                        new QFilter("id", "in", id)
                });
        for (DynamicObject label : labelInfo) {
            // The new row is built from the target collection's dynamic type, so it has the
            // entry's fields. It is only added to the collection; nothing is saved here.
            DynamicObject itemEntity = new DynamicObject(itemEntitys.getDynamicObjectType());
            itemEntity.set("itemlabelid", label);
            // Label rows use 4 for both type and typecopy, while brand rows use 3 and class rows
            // use 2.
            itemEntity.set("type", "4");
            itemEntity.set("typecopy", "4");
            itemEntitys.add(itemEntity);
        }
    }

    /**
     * 添加品牌的相关信息
     */
    public static void addItemBrand(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        DynamicObject[] brandInfo = BusinessDataServiceHelper.load(
                "mdr_item_brand",
                "id",
                new QFilter[]{
                        new QFilter("id", "in", id)
                });
        for (DynamicObject brand : brandInfo) {
            DynamicObject item = new DynamicObject(itemEntitys.getDynamicObjectType());
            item.set("brandid", brand);
            item.set("type", "3");
            item.set("typecopy", "3");
            itemEntitys.add(item);
        }
    }

    /**
     * 添加商品分类信息
     */
    public static void addItemClass(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        DynamicObject[] classInfo = BusinessDataServiceHelper.load(
                "mdr_item_class",
                "id",
                new QFilter[]{
                        new QFilter("id", "in", id)
                });
        for (DynamicObject itemclass : classInfo) {
            DynamicObject itemEntity = new DynamicObject(itemEntitys.getDynamicObjectType());
            itemEntity.set("itemclassid", itemclass);
            itemEntity.set("type", "2");
            itemEntity.set("typecopy", "2");
            itemEntitys.add(itemEntity);
        }
    }


    /**
     * 添加商品及其品牌、条码、标签、分类信息
     */
    public static void addItemInfo(DynamicObjectCollection itemEntitys, List<Object> itemId, String formid) {
        // The items are loaded with the fields from getItemInfoFeilds, so brand and class entries
        // are there without another load.
        DynamicObject[] items = getItemEntity(itemId);
        for (DynamicObject item : items) {
            DynamicObject itemInfo = new DynamicObject(itemEntitys.getDynamicObjectType());
            itemInfo.set("type", "1");//商品
            itemInfo.set("itemid", item);
            // itembrands is read as a single reference and copied as the row's brand.
            itemInfo.set("brandid",item.getDynamicObject("itembrands"));
            // The barcode and label are each looked up with one loadSingle query per item.
            itemInfo.set("barcodeid",getBarCodeInfo(item));
            itemInfo.set("itemlabelid",getItemLabel(item));
            itemInfo.set("itemclassid",PosItemUtil.queryItemClass(item));
            itemEntitys.add(itemInfo);
        }
    }

    /**
     * 根据商品ID查询对应的商品基础资料
     */
    private static DynamicObject[] getItemEntity(List<Object> itemId) {
        DynamicObject[] items = BusinessDataServiceHelper.load(
                "ocdbd_iteminfo",
                getItemInfoFeilds(),
                new QFilter[]{
                        new QFilter("id", "in", itemId)
                });
        return items;
    }


    /**
     * 通过商品ID查询商品条码
     */
    private static DynamicObject getBarCodeInfo(DynamicObject item) {
        // Matches a barcode record whose item reference equals this item's primary key.
        DynamicObject barCode = BusinessDataServiceHelper.loadSingle(
                "ocdbd_item_barcode",
                "id",
                new QFilter[]{
                        new QFilter("item.id", "=",item.getPkValue())
                });
        return barCode;
    }

    /**
     * 通过商品ID查询对应的商品标签信息
     */
    private static DynamicObject getItemLabel(DynamicObject item) {
        // Matches a label whose entryentity rows include this item.
        DynamicObject label = BusinessDataServiceHelper.loadSingle(
                "ocdbd_item_label",
                "id",
                new QFilter[]{
                        new QFilter("entryentity.item.id","=", item.getPkValue())
                }
        );
        return label;
    }

    /**
     * 设置ocdbd_iteminfo实体需要查询的字段
     */
    public static String getItemInfoFeilds() {
        // Comma-joined field list for the item load: the class entry with its goods class and
        // class standard columns, the brand and the retail unit.
        return String.join(",",
                "itemclassentity.goodsclasssid",
                "itemclassentity.classstandardid",
                "itemclassentity",
                "itembrands",
                "retailunit"
        );

    }

}
