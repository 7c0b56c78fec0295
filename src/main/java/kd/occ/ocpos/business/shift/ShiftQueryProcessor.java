/*
 * Builds a cashier's shift hand-over summary for one store from three bill entities:
 * ocpos_saleorder, ocpos_saleorder_final and ocpos_saleorder_return. It first takes the latest
 * saleendtime across the three as the shift end. It then takes the earliest salestarttime as the
 * start, looking only at bills after the last saved ocpos_shift end when one exists. Finally it
 * queries the bills inside that window, one row per payment line, and accumulates totals plus
 * per-row payment lists into a ShiftQueryVO. Nothing is persisted; the VO is only returned.
 */
package kd.occ.ocpos.business.shift;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

public class ShiftQueryProcessor {



    /**
     * 查询收银员交班信息
     *
     * @param store   门店
     * @param sysuser 收银员
     * @return 交班信息
     */
    public static ShiftQueryVO queryShiftInfo(DynamicObject store, Long sysuser) {

        //过滤器
        QFilter filter = null;

        //交班信息对象赋值
        ShiftQueryVO shiftQueryVO = new ShiftQueryVO();

        //单据状态
        shiftQueryVO.setBillstatus("C");
        // The org comes from the current request context, not from the store.
        shiftQueryVO.setOrg(RequestContext.get().getOrgId());
        //门店
        shiftQueryVO.setShiftStore((Long) store.getPkValue());
        //收银员
        shiftQueryVO.setShiftCashier(sysuser);
        //获取交班当前日期
        Date nowTime = TimeServiceHelper.now();

        // bizdate is the moment of the query; the start and end dates below come from bill times
        // instead.
        shiftQueryVO.setBizdate(nowTime);

        //=================================交班截止时间===START==========
        filter = new QFilter("cashier", "=", sysuser);
        filter.and("salestarttime", "is not null", null);
        filter.and("saleendtime", "is not null", null);
        filter.and("salebranchid", "=", store.getPkValue());
        //==========销售单 查出最晚的销售完成时间===========
        DynamicObjectCollection posBillsByEndTime = QueryServiceHelper.query("ocpos_saleorder", "saleendtime,billno", new QFilter[]{filter}, "saleendtime desc");
        DynamicObjectCollection recBillsByEndTime = QueryServiceHelper.query("ocpos_saleorder_final", "saleendtime,billno", new QFilter[]{filter}, "saleendtime desc");
        DynamicObjectCollection refBillsByEndTime = QueryServiceHelper.query("ocpos_saleorder_return", "saleendtime,billno", new QFilter[]{filter}, "saleendtime desc");

        // Epoch zero stands in for "no bill found", so an entity without rows cannot win the
        // latest-time comparison below.
        Date posEndDate = new Date(0);
        Date RecEndDate = new Date(0);
        Date RefEndDate = new Date(0);

        if (posBillsByEndTime.size() > 0) {
            posEndDate = posBillsByEndTime.get(0).getDate("saleendtime");
        }

        if (recBillsByEndTime.size() > 0) {
            RecEndDate = recBillsByEndTime.get(0).getDate("saleendtime");
        }

        if (refBillsByEndTime.size() > 0) {
            RefEndDate = refBillsByEndTime.get(0).getDate("saleendtime");
        }


        //获取最晚时间
        if (posEndDate.getTime() > RecEndDate.getTime() && posEndDate.getTime() >= RefEndDate.getTime()) {
            shiftQueryVO.setEnddate(posEndDate);
            shiftQueryVO.setEndBillno(posBillsByEndTime.get(0).getString("billno"));
        } else if (RecEndDate.getTime() >= posEndDate.getTime() && RecEndDate.getTime() > RefEndDate.getTime()) {
            shiftQueryVO.setEnddate(RecEndDate);
            shiftQueryVO.setEndBillno(recBillsByEndTime.get(0).getString("billno"));
        } else if (RefEndDate.getTime() > posEndDate.getTime() && RefEndDate.getTime() >= RecEndDate.getTime()) {
            shiftQueryVO.setEnddate(RefEndDate);
            shiftQueryVO.setEndBillno(refBillsByEndTime.get(0).getString("billno"));
        } else {
            shiftQueryVO.setEnddate(null);
            shiftQueryVO.setEndBillno(null);
        }
        //=================================交班截止时间===END==========

        //=================================交班开始时间===START==========
        //=======首次交班判断逻辑====
        filter = new QFilter("shiftcashier", "=", sysuser);
        filter.and("enddate", "is not null", null);
        filter.and("shiftstore", "=", store.getPkValue());
        DynamicObjectCollection shiftsByEndDate = QueryServiceHelper.query("ocpos_shift", "enddate,endbillno", new QFilter[]{filter}, "enddate desc");


        //如果不是第一次交班
        if (shiftsByEndDate.size() > 0) {

            //上次交班的截止日期
            Date beforeLastEndDate = shiftsByEndDate.get(0).getDate("enddate");

            Date LastEndDate = shiftQueryVO.getEnddate();

            //==========销售单===========
            filter = new QFilter("cashier", "=", sysuser);
            filter.and("salebranchid", "=", store.getPkValue());
            filter.and("saleendtime", ">", beforeLastEndDate);
            filter.and("saleendtime", "<=", LastEndDate);

            DynamicObjectCollection posBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");
            DynamicObjectCollection recBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder_final", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");
            DynamicObjectCollection refBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder_return", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");


            // The same fixed value seeds all three start dates and is overwritten by row 0 of each
            // non-empty query; when every query is empty, all three stay equal and fall to the
            // else branch.
            Date posStartDate = new Date(20700101000000L);
            Date recStartDate = new Date(20700101000000L);
            Date refStartDate = new Date(20700101000000L);


            if (posBillsByStartTime.size() > 0) {
                posStartDate = posBillsByStartTime.get(0).getDate("salestarttime");
            }
            if (recBillsByStartTime.size() > 0) {
                recStartDate = recBillsByStartTime.get(0).getDate("salestarttime");
            }
            if (refBillsByStartTime.size() > 0) {
                refStartDate = refBillsByStartTime.get(0).getDate("salestarttime");
            }

            //获取最早时间
            if (posStartDate.getTime() < recStartDate.getTime() && posStartDate.getTime() <= refStartDate.getTime()) {
                shiftQueryVO.setStartdate(posStartDate);
                shiftQueryVO.setStartBillno(posBillsByStartTime.get(0).getString("billno"));
            } else if (recStartDate.getTime() <= posStartDate.getTime() && recStartDate.getTime() < refStartDate.getTime()) {
                shiftQueryVO.setStartdate(recStartDate);
                shiftQueryVO.setStartBillno(recBillsByStartTime.get(0).getString("billno"));
            } else if (refStartDate.getTime() < posStartDate.getTime() && refStartDate.getTime() <= recStartDate.getTime()) {
                shiftQueryVO.setStartdate(refStartDate);
                shiftQueryVO.setStartBillno(refBillsByStartTime.get(0).getString("billno"));
            } else {
                shiftQueryVO.setStartdate(null);
                shiftQueryVO.setStartBillno(null);
            }

            //第一次交班
        } else {

            //=========销售单===========
            filter = new QFilter("cashier", "=", sysuser);
            filter.and("salestarttime", "is not null", null);
            filter.and("saleendtime", "is not null", null);
            filter.and("salebranchid", "=", store.getPkValue());

            DynamicObjectCollection posBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");
            DynamicObjectCollection recBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder_final", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");
            DynamicObjectCollection refBillsByStartTime = QueryServiceHelper.query("ocpos_saleorder_return", "salestarttime,billno", new QFilter[]{filter}, "salestarttime asc");


            Date posStartDate = new Date(20700101000000L);
            Date RecStartDate = new Date(20700101000000L);
            Date RefStartDate = new Date(20700101000000L);


            if (posBillsByStartTime.size() > 0) {
                posStartDate = posBillsByStartTime.get(0).getDate("salestarttime");
            }
            if (recBillsByStartTime.size() > 0) {
                RecStartDate = recBillsByStartTime.get(0).getDate("salestarttime");
            }
            if (refBillsByStartTime.size() > 0) {
                RefStartDate = refBillsByStartTime.get(0).getDate("salestarttime");
            }

            //获取最早时间
            if (posStartDate.getTime() < RecStartDate.getTime() && posStartDate.getTime() <= RefStartDate.getTime()) {
                shiftQueryVO.setStartdate(posStartDate);
                shiftQueryVO.setStartBillno(posBillsByStartTime.get(0).getString("billno"));
            } else if (RecStartDate.getTime() <= posStartDate.getTime() && RecStartDate.getTime() < RefStartDate.getTime()) {
                shiftQueryVO.setStartdate(RecStartDate);
                shiftQueryVO.setStartBillno(recBillsByStartTime.get(0).getString("billno"));
            } else if (RefStartDate.getTime() < posStartDate.getTime() && RefStartDate.getTime() <= RecStartDate.getTime()) {
                shiftQueryVO.setStartdate(RefStartDate);
                shiftQueryVO.setStartBillno(refBillsByStartTime.get(0).getString("billno"));
            } else {
                shiftQueryVO.setStartdate(null);
                shiftQueryVO.setStartBillno(null);
            }
        }
        //=================================交班开始时间===END==========

        //=================================查询订单===START==========

        filter = new QFilter("cashier", "=", sysuser);
        filter.and("salebranchid", "=", store.getPkValue());
        filter.and("salestarttime", ">=", shiftQueryVO.getStartdate());
        filter.and("saleendtime", "<=", shiftQueryVO.getEnddate());

        // getFeilds includes finentity fields, so each bill yields one row per payment line and a
        // bill can appear several times.
        DynamicObjectCollection billsFormPos = QueryServiceHelper.query("ocpos_saleorder", getFeilds(), new QFilter[]{filter}, "salestarttime");
        DynamicObjectCollection billsFormRec = QueryServiceHelper.query("ocpos_saleorder_final", getFeilds(), new QFilter[]{filter}, "salestarttime");
        DynamicObjectCollection billsFormRef = QueryServiceHelper.query("ocpos_saleorder_return", getFeilds(), new QFilter[]{filter}, "salestarttime");

        // tradeCountAll counts rows, not bills; it only sizes the lists and decides whether any
        // trade exists.
        int tradeCountAll = billsFormPos.size() + billsFormRec.size() + billsFormRef.size();

        //没有任何交易时，清空开始和结束信息
        if (tradeCountAll == 0) {
            // With no rows at all, the start and end found earlier are dropped so the VO shows no
            // window.
            shiftQueryVO.setStartdate(null);
            shiftQueryVO.setStartBillno(null);
            shiftQueryVO.setEnddate(null);
            shiftQueryVO.setEndBillno(null);
        }


        //=================================查询订单===END==========

        //收款金额
        BigDecimal receiveAmount = BigDecimal.ZERO;

        //退款金额
        BigDecimal refundAmount = BigDecimal.ZERO;

        // Bills seen: a bill has a row per payment line, but counts once.
        Set<Object> billIds = new HashSet<>();

        //付款方式
        List<Long> paytypeList = new ArrayList<>(tradeCountAll);

        //币别
        List<Long> currencyList = new ArrayList<>(tradeCountAll);

        //汇率
        List<BigDecimal> exchangerateList = new ArrayList<>(tradeCountAll);

        //原币金额
        List<BigDecimal> payamountList = new ArrayList<>(tradeCountAll);

        //本位币金额
        List<BigDecimal> paycuramountList = new ArrayList<>(tradeCountAll);

        //=================处理零售出库单============================

        if (billsFormPos.size() > 0) {
            for (DynamicObject bill : billsFormPos) {

                //单据类型判断
                Long basebilltype = bill.getLong("basebilltype");

                //收金额
                BigDecimal receivableamount = bill.getBigDecimal("receivableamount");
                // HashSet.add returns false for an id already seen, so receivableamount, repeated
                // on every payment row of a bill, is added once per bill. E.g. a bill with two
                // payment rows and receivableamount 100 adds 100, not 200.
                receiveAmount = billIds.add(bill.get("id")) ? receiveAmount.add(receivableamount) : receiveAmount;

                //付款方式
                Long setllementid = bill.getLong("finentity.setllementid");
                // The payment lists grow once per row, so position i in paytype, exchangerate,
                // payamount and paycuramount describes the same payment line.
                paytypeList.add(setllementid);

                //币别获取
                DynamicObject currencyid = store.getDynamicObject("currency");
                if (currencyid != null) {
                    currencyList.add((Long) currencyid.getPkValue());
                }

                //汇率
                BigDecimal exchangerate = bill.getBigDecimal("finentity.exchangerate");
                exchangerateList.add(exchangerate);

                //原币金额
                BigDecimal settleamount = bill.getBigDecimal("finentity.settleamount");
                payamountList.add(settleamount);

                //汇率转为BigDecimal进行计算
                BigDecimal exchangerateTOBigDecimal = new BigDecimal(exchangerate.toString());

                //本位币金额
                BigDecimal settlecuramount = settleamount.multiply(exchangerateTOBigDecimal);
                paycuramountList.add(settlecuramount);

            }
        }

        //=================处理零售出库单END============================


        //=================处理补单============================
        if (billsFormRec.size() > 0) {
            for (DynamicObject bill : billsFormRec) {

                //单据类型
                Long basebilltype = bill.getLong("basebilltype");


                //收金额
                BigDecimal receivableamount = bill.getBigDecimal("receivableamount");
                // The id set is shared with the previous loop, so an id already counted there adds
                // nothing here.
                receiveAmount = billIds.add(bill.get("id")) ? receiveAmount.add(receivableamount) : receiveAmount;

                //付款方式
                Long setllementid = bill.getLong("finentity.setllementid");
                paytypeList.add(setllementid);

                //币别获取
                DynamicObject currencyid = store.getDynamicObject("currency");
                if (currencyid != null) {
                    currencyList.add((Long) currencyid.getPkValue());
                }

                //汇率
                BigDecimal exchangerate = bill.getBigDecimal("finentity.exchangerate");
                exchangerateList.add(exchangerate);

                //原币金额
                BigDecimal settleamount = bill.getBigDecimal("finentity.settleamount");
                payamountList.add(settleamount);

                //汇率转为BigDecimal进行计算
                BigDecimal exchangerateTOBigDecimal = new BigDecimal(exchangerate.toString());

                //本位币金额
                BigDecimal settlecuramount = settleamount.multiply(exchangerateTOBigDecimal);
                paycuramountList.add(settlecuramount);

            }
        }

        //===============处理补单END===========================


        //=================处理退货单============================
        if (billsFormRef.size() > 0) {
            for (DynamicObject bill : billsFormRef) {

                //单据类型
                Long basebilltype = bill.getLong("basebilltype");


                //退款金额
                BigDecimal receivableamount = bill.getBigDecimal("receivableamount");
                // Return bills add to refundAmount instead of receiveAmount, under the same
                // once-per-bill rule.
                refundAmount = billIds.add(bill.get("id")) ? refundAmount.add(receivableamount) : refundAmount;

                //付款方式
                Long setllementid = bill.getLong("finentity.setllementid");
                paytypeList.add(setllementid);

                //币别获取
                DynamicObject currencyid = store.getDynamicObject("currency");
                if (currencyid != null) {
                    currencyList.add((Long) currencyid.getPkValue());
                }

                //汇率
                BigDecimal exchangerate = bill.getBigDecimal("finentity.exchangerate");
                exchangerateList.add(exchangerate);

                //原币金额
                BigDecimal settleamount = bill.getBigDecimal("finentity.settleamount");
                payamountList.add(settleamount);

                //汇率转为BigDecimal进行计算
                BigDecimal exchangerateTOBigDecimal = new BigDecimal(exchangerate.toString());

                //本位币金额
                BigDecimal settlecuramount = settleamount.multiply(exchangerateTOBigDecimal);
                paycuramountList.add(settlecuramount);
            }
        }

        //===============处理退货单END===========================
        BigDecimal sumAmount = receiveAmount.add(refundAmount);
        //处理完所有的值，统计总单数
        int tradeCount = billIds.size();

        shiftQueryVO.setTradeCount(tradeCount);

        //设置收款金额
        shiftQueryVO.setCollectAmount(receiveAmount);

        //设置退款金额
        shiftQueryVO.setRefundAmount(refundAmount);

        //设置实交金额
        shiftQueryVO.setSumAmount(sumAmount);




        //设置付款方式
        shiftQueryVO.setPaytype(paytypeList);

        //设置币别
        shiftQueryVO.setCurrency(currencyList);

        //设置汇率
        shiftQueryVO.setExchangerate(exchangerateList);

        //设置原币金额
        shiftQueryVO.setPayamount(payamountList);

        //设置本位币金额
        shiftQueryVO.setPaycuramount(paycuramountList);

        return shiftQueryVO;
    }





    /**
     * Field list shared by the three window queries; it mixes header fields with finentity entry
     * fields, which is what makes the results come back as one row per payment line.
     */
    private static String getFeilds() {
        return String.join(",",
                "salestarttime",
                "saleendtime",
                "billno",
                "id",
                "basebilltype",
                "receivableamount",
                "finentity.setllementid",
                "finentity.exchangerate",
                "finentity.settleamount",
                "salebranchid"
        );
    }

}
