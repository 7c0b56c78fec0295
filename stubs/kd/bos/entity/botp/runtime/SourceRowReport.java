// Stand-in for the host platform's conversion report of one source row: why it was not converted.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceRowReport {

    private final List<String> failMessages = new ArrayList<>();

    public List<String> getFailMessages() {
        return failMessages;
    }
}
