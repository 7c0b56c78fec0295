// Stand-in for the host platform's push arguments: source and target entity, the selected source rows
// and the custom parameters handed to the conversion plug-in.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private final List<ListSelectedRow> selectedRows = new ArrayList<>();

    private final Map<String, String> customParams = new LinkedHashMap<>();

    private boolean buildConvReport;

    public PushArgs() {
    }

    public PushArgs(String sourceEntityNumber, String targetEntityNumber, List<ListSelectedRow> selectedRows) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.selectedRows.addAll(selectedRows);
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    /** Asks for a report of every source bill, not only of the failed ones. */
    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }
}
