// Stand-in for the host platform's entry grid state: the client-side state of a grid by key, and the
// field whose cell has the focus.
package kd.bos.form.control;

import java.util.HashMap;

public class EntryState extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
