/*
 * Scheduled task whose execute entry runs AbnormalCompensationHelper.doTask, so the helper holds
 * all the compensation logic.
 */
package kd.occ.ocpos.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.occ.ocpos.business.saleorder.AbnormalCompensationHelper;

public class AbnormalCompensationTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The request context and parameter map are not passed on, so any settings in the map have
        // no effect here.
        AbnormalCompensationHelper.doTask();
    }
}
