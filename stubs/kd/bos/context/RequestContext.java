// Stand-in for the host platform's request context: who runs the current request (user, org,
// language). The host or a test sets it with RequestContext.set(...); each thread has its own.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;

    private long orgId;

    private Lang lang = Lang.zh_CN;

    public RequestContext() {
    }

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    /** The context of the current thread (user 0, org 0, zh_CN until one is set). */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the given context the current thread's context (host and tests). */
    public static void set(RequestContext context) {
        CURRENT.set(context == null ? new RequestContext() : context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
