// Stand-in for the host platform's conversion report of one source bill: whether it was converted, why
// not, and the reports of its selected rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private String failMessage = "";

    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    /** The reason the bill was not converted; empty when it was. */
    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }
}
