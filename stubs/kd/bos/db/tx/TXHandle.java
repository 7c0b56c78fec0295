// Stand-in for the host platform's transaction handle: remembers the store's state when the
// transaction begins; closing it after markRollback puts that state back, closing it otherwise keeps
// the work, also when an enclosing transaction is rolled back later (a new transaction commits alone).
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    /** the transactions open now, the outermost first */
    private static final List<TXHandle> OPEN = new ArrayList<>();

    private final Map<String, Map<Object, DynamicObject>> start;

    private boolean rollback;

    private boolean closed;

    private TXHandle(Map<String, Map<Object, DynamicObject>> start) {
        this.start = start;
    }

    static synchronized TXHandle begin() {
        TXHandle handle = new TXHandle(DataStore.snapshot());
        OPEN.add(handle);
        return handle;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            OPEN.remove(this);
            if (rollback) {
                DataStore.restore(start);
                return;
            }
            // committed: the records this transaction changed stay, whatever the open ones do later
            Map<String, Map<Object, DynamicObject>> now = DataStore.snapshot();
            for (TXHandle outer : OPEN) {
                outer.keep(start, now);
            }
        }
    }

    /** Takes into this transaction's starting state each record that differs between before and after. */
    private void keep(Map<String, Map<Object, DynamicObject>> before, Map<String, Map<Object, DynamicObject>> after) {
        for (Map.Entry<String, Map<Object, DynamicObject>> table : after.entrySet()) {
            Map<Object, DynamicObject> old = before.getOrDefault(table.getKey(), new HashMap<>());
            for (Map.Entry<Object, DynamicObject> record : table.getValue().entrySet()) {
                if (old.get(record.getKey()) != record.getValue()) {
                    start.computeIfAbsent(table.getKey(), k -> new LinkedHashMap<>())
                            .put(record.getKey(), record.getValue());
                }
            }
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : before.entrySet()) {
            Map<Object, DynamicObject> current = after.getOrDefault(table.getKey(), new HashMap<>());
            for (Object pk : table.getValue().keySet()) {
                if (!current.containsKey(pk) && start.containsKey(table.getKey())) {
                    start.get(table.getKey()).remove(pk);
                }
            }
        }
    }
}
