// Stand-in for the host platform's conversion event args: lets a plug-in add source fields to read, so
// that they can be found through getFldProperties on the source rows later.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey.toLowerCase());
    }

    /** The field keys added by plug-ins. */
    public List<String> getSrcFields() {
        return srcFields;
    }
}
