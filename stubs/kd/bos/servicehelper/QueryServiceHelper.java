// Stand-in for the host platform's query service: plain rows of the selected fields from the
// in-memory store (see kd.bos.orm.query.QueryRunner for the paths it follows).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryRunner.query(entityName, selectFields, filters, null, 0, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return QueryRunner.query(entityName, selectFields, filters, orderBys, 0, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return QueryRunner.query(entityName, selectFields, filters, orderBys, 0, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryRunner.query(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryRunner.records(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : QueryRunner.records(entityName, filters, orderBys, top)) {
            pks.add(record.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        DynamicObjectCollection rows = QueryRunner.query(entityName, selectFields, filters, orderBys, 0, top);
        return DataSet.of(QueryRunner.parseSelect(selectFields), rows);
    }
}
