// Stand-in for the host platform's base data property control: a field showing a property of a
// base data field's record.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class BasedataPropEdit extends Control {

    public BasedataPropEdit(String key) {
        super(key);
    }
}
