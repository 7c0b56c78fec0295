// Stand-in for the host platform's metadata API: the type of a bill, base data or entry row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    Object createInstance();
}
