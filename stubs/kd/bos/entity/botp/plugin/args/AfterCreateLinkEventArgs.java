// Stand-in for the host platform's conversion event args: the linked target bills, and the properties
// of the source rows (by field key) that read a field from a source row.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    private final Map<String, IDataEntityProperty> fldProperties;

    public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
                                    Map<String, IDataEntityProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, IDataEntityProperty> getFldProperties() {
        return fldProperties;
    }
}
