// Stand-in for the host platform's extended data entity set: the bills of a run, found by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey.toLowerCase(), k -> new ArrayList<>()).add(entity);
    }

    /** The bills kept under an entity key (an empty array when there are none). */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = entities.get(entityKey.toLowerCase());
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }
}
