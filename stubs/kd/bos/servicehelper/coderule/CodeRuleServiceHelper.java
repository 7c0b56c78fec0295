// Stand-in for the host platform's coding rule service: bill numbers that count up per entity, as
// "<ENTITY>-000001", "<ENTITY>-000002", ... The last number of each entity is kept in the in-memory
// store (entity "bos_coderule", keyed by the entity name), so clearing the store starts again at 1.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class CodeRuleServiceHelper {

    private static final String COUNTERS = "bos_coderule";

    /** The rule numbering the bills of an entity (the same for every bill and organization). */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return next(codeRule.getEntityNumber());
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber);
    }

    private static synchronized String next(String entityNumber) {
        String entity = entityNumber.toLowerCase();
        DynamicObject counter = DataStore.find(COUNTERS, entity);
        if (counter == null) {
            counter = new DynamicObject(EntityMetadataCache.getDataEntityType(COUNTERS));
            counter.set("id", entity);
        }
        long number = counter.getLong("lastnumber") + 1;
        counter.set("lastnumber", number);
        DataStore.save(counter);
        return String.format("%s-%06d", entity.toUpperCase(), number);
    }
}
