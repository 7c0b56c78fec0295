// Replacement for the suite's ocbase BarCodePayGoodsDetail: one goods line sent with a barcode payment.
package kd.occ.ocbase.common.pay.finpay;

import java.math.BigDecimal;

/**
 * A goods line of a barcode payment: goods number and name, quantity and deal price.
 */
public class BarCodePayGoodsDetail {

    private String goodsId;

    private String goodsName;

    private int quantity;

    private BigDecimal price;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
