// Stand-in for the host platform's list filter: the filters that limit the rows of a list form.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The main filter of the list (in addition to the QFilter list). */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
