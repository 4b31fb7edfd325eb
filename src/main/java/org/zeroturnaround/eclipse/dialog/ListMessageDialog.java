/*
 * A message dialog with Continue and Cancel buttons that shows a multi-select table built from
 * column names and row arrays, with the given row indices preselected. Callers can add or remove
 * rows while it is open. On close it saves the chosen rows' values from the result column, plus
 * the first two columns of every row, so the getters still work after the widgets are gone.
 */
package org.zeroturnaround.eclipse.dialog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;

public class ListMessageDialog extends MessageDialog {

  private static final RebelLog log = RebelLog.getInstance(ListMessageDialog.class);

  /**
   * Shared by every instance and refilled by each constructor, so the array indices must match
   * D_CONTINUE and D_CANCEL.
   */
  private static final String[] DIALOG_BUTTON_LABELS = new String[2];

  public static final int D_CONTINUE = 0;

  public static final int D_CANCEL = 1;

  private Table table;
  private final String[][] selectionValues;
  private final int[] selectedIndices;
  private final String[] columnNames;
  private int resultColumnIndex;
  private Set<String> selectedValues;
  private String[][] allData;

  public ListMessageDialog(Shell parentShell, String dialogTitle, String text, String[] columnNames,
    String[][] selectionValues, int[] selectedIndices) {
    // The title image is created here and disposed in close().
    super(parentShell, dialogTitle, RebelPlugin.getImageDescriptor("icons/jrebel_16x16.png").createImage(), text, MessageDialog.NONE, DIALOG_BUTTON_LABELS, SWT.NONE);
    DIALOG_BUTTON_LABELS[D_CANCEL] = "Cancel";
    DIALOG_BUTTON_LABELS[D_CONTINUE] = "Continue";
    this.columnNames = columnNames;
    this.selectionValues = selectionValues;
    this.selectedIndices = selectedIndices;
  }

  /**
   * Each row array fills the cells from the first column onward, and selectedIndices selects rows
   * by their position in selectionValues.
   */
  protected Control createCustomArea(Composite parent) {
    table = new Table(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
    GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
    table.setLayoutData(gd);
    // columns
    for (int i = 0; i < columnNames.length; i++) {
      TableColumn tc = new TableColumn(table, SWT.CENTER);
      tc.setText(columnNames[i]);
      tc.setWidth(180);
    }
    table.setHeaderVisible(true);

    // rows
    for (String[] rowValues : selectionValues) {
      TableItem t = new TableItem(table, SWT.NONE);
      t.setText(rowValues);
    }

    // select already selected
    table.setSelection(selectedIndices);

    return parent;
  }

  /**
   * The table is read before super.close(), because closing disposes the widgets and getText would
   * no longer work.
   */
  @Override
  public boolean close() {
    log.debug("onMethod close");
    selectedValues = new HashSet<String>();
    TableItem[] selection = table.getSelection();
    for (int i = 0; i < selection.length; i++) {
      TableItem item = selection[i];
      selectedValues.add(item.getText(resultColumnIndex));
    }

    TableItem[] allItems = table.getItems();
    // Only the first two columns are kept, so a row with three cells comes out as its first two.
    allData = new String[allItems.length][2];
    for (int i = 0; i < allData.length; i++) {
      allData[i][0] = allItems[i].getText(0);
      allData[i][1] = allItems[i].getText(1);
    }

    Image titleImage = getShell().getImage();
    boolean closed = super.close();
    if (closed && titleImage != null) {
      titleImage.dispose();
    }
    return closed;
  }

  public Set<String> getSelectedValues() {
    return selectedValues;
  }

  public void addRowIfMissing(String[] values) {
    log.debug("onMethod addRowIfMissing");
    boolean exists = false;
    TableItem[] items = table.getItems();
    for (TableItem item : items) {
      // Rows match only on the result column, so a row that differs elsewhere counts as existing.
      // The loop keeps scanning after a match.
      if (item.getText(resultColumnIndex).equals(values[resultColumnIndex])) {
        exists = true;
      }
    }
    if (!exists) {
      TableItem newItem = new TableItem(table, SWT.NONE);
      newItem.setText(values);
      int newItemIndex = table.indexOf(newItem);
      log.debug("selecting index " + newItemIndex);
      // select() adds to the current selection, so rows that were already selected stay selected.
      table.select(newItemIndex);
    }
    log.debug("exists " + exists);
  }

  public void removeSelectedRow() {
    table.remove(table.getSelectionIndices());
  }

  /**
   * Defaults to 0 and should be set before close() or addRowIfMissing use it.
   */
  public void setResultColumnIndex(int resultColumn) {
    this.resultColumnIndex = resultColumn;
  }

  public String[][] getAllData() {
    log.debug("onMethod getAllData");
    return allData;
  }

  public static int[] toPrimitive(Integer[] array) {
    int[] ret = new int[array.length];
    for (int i = 0; i < ret.length; i++) {
      // A null element fails on unboxing with a NullPointerException.
      ret[i] = array[i].intValue();
    }
    return ret;
  }

  protected Point getInitialSize() {
    return new Point(450, 350);
  }

  @Override
  public void create() {
    // The style must be set before super.create() builds the shell so that the dialog can be
    // resized.
    setShellStyle(getShellStyle() | SWT.RESIZE);
    super.create();
  }
}
