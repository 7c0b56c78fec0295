// Replacement for the suite's ocbase UserUtil: the id of the user who runs the current request.
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

    public static long getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}
