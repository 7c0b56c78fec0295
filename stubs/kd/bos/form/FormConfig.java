// Stand-in for the host platform's form configuration: the entity and app a form belongs to.
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;

    private final String appId;

    public FormConfig(String entityTypeId, String appId) {
        this.entityTypeId = entityTypeId;
        this.appId = appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }
}
