// Stand-in for the host platform's metadata API: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    String getAlias();
}
