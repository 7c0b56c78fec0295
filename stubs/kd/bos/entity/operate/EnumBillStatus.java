// Stand-in for the host platform's bill status values: A saved (draft), B submitted, C audited.
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A,
    B,
    C
}
