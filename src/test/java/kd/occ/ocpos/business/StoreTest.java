/*
 * Gives every test a fresh in-memory store, the real clock and a fixed user and organization
 * before it runs. It also offers helpers to load JSON data files and to save single records.
 */
package kd.occ.ocpos.business;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base of the tests: each test starts on an empty store and the real clock, as user 10 of org 100,
 * and loads the records it needs.
 */
public abstract class StoreTest {

    protected static final long USER_ID = 10L;

    protected static final long ORG_ID = 100L;

    static {
        // the program logs every step; the tests show warnings only
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    @BeforeEach
    void resetStore() {
        // Clearing first keeps records saved by one test from being seen by the next.
        DataStore.clear();
        TimeServiceHelper.setNow(null);
        RequestContext.set(new RequestContext(USER_ID, ORG_ID));
    }

    /** Loads a data file from the test resources (see DataStore.loadJson for its form). */
    protected static void load(String resource) {
        // A missing resource yields a null stream, so readAllBytes throws a NullPointerException
        // instead of the IllegalStateException below.
        try (InputStream in = StoreTest.class.getResourceAsStream("/" + resource)) {
            DataStore.loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /** Saves a record of the entity with the given field values (name, value, name, value, ...). */
    protected static DynamicObject save(String entity, Object... fields) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        // Names and values alternate, so save("e", "a", 1, "b", 2) sets a=1 and b=2. An odd count
        // throws an ArrayIndexOutOfBoundsException, and a name that is not a String throws a
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
        // Saved before returning, so the record is in the store before the test reads it.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
