// Stand-in for the host platform's entry grid: the grid showing an entry of the bill, with the rows
// the user selected and its client-side state.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows (by index), as the user would. */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
