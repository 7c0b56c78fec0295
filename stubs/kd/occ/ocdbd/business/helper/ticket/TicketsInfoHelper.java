// Replacement for the suite's ocdbd TicketsInfoHelper: writes a ticket's action flow (ocgcm_ticketactionflow) for an action done on it by a bill.
package kd.occ.ocdbd.business.helper.ticket;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;

/**
 * Ticket action flows, entity {@value #ENTITY}: the ticket ("ticketid"), the bill that acted on it
 * ("billid", "billno", "billentity"), the action ("opertype"), its direction ("optiondirect") and
 * where it comes from ("billsource").
 */
public class TicketsInfoHelper {

    public static final String ENTITY = "ocgcm_ticketactionflow";

    /**
     * Writes the flow of an activation (or its reversal) of a ticket by a bill. The flow's bill
     * number is the one the ticket carries as its activating order ("activateposorderno").
     */
    public static void saveActivateTicketActionFlow(DynamicObject ticketInfo, DynamicObject bill,
                                                    OptionDirectEnum optionDirect, TicketFlowOperTypeEnum operType,
                                                    String billSource) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        flow.set("ticketid", ticketInfo);
        flow.set("billid", bill.getPkValue());
        flow.set("billno", ticketInfo.getString("activateposorderno"));
        flow.set("billentity", bill.getDataEntityType().getName());
        flow.set("billsource", billSource);
        flow.set("opertype", operType.getValue());
        flow.set("optiondirect", optionDirect.getValue());
        flow.set("opertime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
