/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the grid of an entry (key = entry key). The selected rows are
 * those the user picked (FormView.selectRows); the focus row is the model's current row of the entry.
 */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(key));
    }

    /** 分录的当前状态：焦点行。 */
    public static class EntryState {

        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
