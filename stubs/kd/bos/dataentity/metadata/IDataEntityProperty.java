// Stand-in for the host platform's metadata API: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    String getAlias();

    /** The caption of the field (the stand-in's metadata has none, so its name). */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
