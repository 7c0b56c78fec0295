// Stand-in for the host platform's business flow tracker: the links from source bills to the target
// bills pushed from them, kept in the in-memory store (entity "botp_billtracker"), one record a link.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {

    private static final String TRACKER = "botp_billtracker";

    /** The target bills pushed from the given source bills that still exist, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] billIds) {
        Set<Object> sourceIds = new HashSet<>();
        for (Long billId : billIds) {
            sourceIds.add(DataStore.key(billId));
        }
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : DataStore.rows(TRACKER)) {
            String targetEntity = link.getString("tbillentity");
            long targetId = link.getLong("tbillid");
            if (link.getString("sbillentity").equalsIgnoreCase(sourceEntity)
                    && sourceIds.contains(DataStore.key(link.getLong("sbillid")))
                    && DataStore.raw(targetEntity, targetId) != null) {
                targets.computeIfAbsent(targetEntity, k -> new HashSet<>()).add(targetId);
            }
        }
        return targets;
    }

    /** Whether a target bill pushed from the source bill still exists. */
    public static boolean isPush(String sourceEntity, Long billId) {
        return !findTargetBills(sourceEntity, new Long[]{billId}).isEmpty();
    }

    /** Records that a target bill was pushed from a source bill. */
    static void addLink(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType(TRACKER));
        link.set("sbillentity", sourceEntity);
        link.set("sbillid", DynamicObject.toLong(sourceId));
        link.set("tbillentity", targetEntity);
        link.set("tbillid", DynamicObject.toLong(targetId));
        DataStore.save(link);
    }
}
