// Stand-in for the host platform's form data model: the bill a form edits, read and written by field
// key. An entry field is read on a row of its entry (given, or the entry's current row).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    /** Sets a reference field by the id of the record it points to. */
    void setItemValueByID(String key, Object pkValue);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    /** Adds a row to the entry and makes it the current row; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Starts setting values as loading (the stand-in raises no change events either way). */
    void beginInit();

    void endInit();
}
