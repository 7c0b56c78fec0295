// Stand-in for the host platform's base data field control: the F7 field, with the filter made from
// what the user typed in it.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private QFilter searchFilter;

    public BasedataEdit(String key) {
        super(key);
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }
}
