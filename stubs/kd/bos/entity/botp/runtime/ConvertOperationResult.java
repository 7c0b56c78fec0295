// Stand-in for the host platform's push result: success, the message of a failure, the reports of the
// source bills, and the target bills built (kept here by a plain push, saved by push-and-save).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private boolean success = true;

    private String message = "";

    private final List<SourceBillReport> billReports = new ArrayList<>();

    private final List<DynamicObject> targets = new ArrayList<>();

    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The failure that stopped the whole push (e.g. a plug-in's error); empty otherwise. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The ids of the target bills built. */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** Adds a target bill built by the push. */
    public void addTarget(DynamicObject target) {
        targets.add(target);
        targetBillIds.add(target.getPkValue());
    }

    /**
     * The target bills built by the push, of the given type, with their referenced records filled in by
     * the given loader (e.g. BusinessDataServiceHelper::loadRefence).
     */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
                                                     MainEntityType type) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject target : targets) {
            if (target.getDataEntityType().getName().equals(type.getName())) {
                loaded.add(target);
            }
        }
        refLoader.accept(loaded.toArray(), type);
        return loaded;
    }
}
