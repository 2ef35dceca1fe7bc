package com.bea.workshop.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <p>
 * A ReferenceTable tracks the relationship of two things. It uses rows and columns
 * to establish that relationship. A cell holds a value for one row key and one
 * column key. Removing a row or a column clears its cells, and rows or columns
 * left without any non-null cell are removed as well.
 * </p>
 * <p>
 * In this implementation, r = rows, c = cols, v = values.
 * A cell contains a value and an explicit reference to the row and column it
 * belongs to. Instead of using a 2D array, a treemap is used to hold the row and
 * column objects themselves, which in turn hold the cells in treesets.
 * </p>
 */
public class ReferenceTable<R extends Comparable, C extends Comparable, V>
{
  /** Contains all the columns (a mapping of column keys to Column objects) */
  private final Map<C, RowColumn<C>> _columns;
  /** Contains all the rows (a mapping of row keys to Row objects) */
  private final Map<R, RowColumn<R>> _rows;
  /** A round-about comparator for use with the cells of rows */
  private final Comparator<? super C> _columnComparator;
  /** A round-about comparator for use with the cells of columns */
  private final Comparator<? super R> _rowComparator;
  /** The comparator to use on cells in rows */
  private final CellColumnComparator _cellColumnComparator;
  /** The comparator to use on cells in columns */
  private final CellRowComparator _cellRowComparator;

  /** Creates a table ordering rows and columns with the given comparators. */
  public ReferenceTable(Comparator<? super R> rowComparator, Comparator<? super C> columnComparator)
  {
    // A null comparator makes the TreeMap use natural ordering, which is why both key types extend
    // Comparable.
    _columns = new TreeMap<C, RowColumn<C>>(columnComparator);
    _rows = new TreeMap<R, RowColumn<R>>(rowComparator);
    _columnComparator = columnComparator;
    _rowComparator = rowComparator;
    // Cells in a row are ordered by column key and cells in a column by row key, so a first cell
    // is the one with the smallest key.
    _cellColumnComparator = new CellColumnComparator();
    _cellRowComparator = new CellRowComparator();
  }

  /**
   * Adds an object to a row and a column in the table.
   * If there is already an object in a given cell, replace it.
   * @param rowKey The class of the object in the row dimension. This cannot be null.
   * @param columnKey The class of the object in the column dimension. This cannot be null.
   * @param value The object to put in the cell.
   */
  synchronized public void add(R rowKey, C columnKey, V value)
  {
    assert(rowKey != null);
    assert(columnKey != null);

    boolean isNewRow = false;
    boolean isNewCol = false;
    boolean exists = false;
    RowColumn<R> targetRow = _rows.get(rowKey);
    // Add a row if it doesn't exist or use the existing
    if (targetRow == null)
    {
      targetRow = new RowColumn<R>(rowKey, this._cellColumnComparator);
      _rows.put(rowKey, targetRow);
      isNewRow = true;
    }

    // Add a column if it doesn't exist or use the existing
    RowColumn<C> targetCol = _columns.get(columnKey);
    if (targetCol == null)
    {
      targetCol = new RowColumn<C>(columnKey, this._cellRowComparator);
      _columns.put(columnKey, targetCol);
      isNewCol = true;
    }

    // A newly created row or column cannot hold the cell yet, so the search is skipped.
    if (!isNewRow && !isNewCol)
    {
      // check to see if this value exists
      for (Cell nextCell : targetRow.getCells())
      {
        // RowColumn does not override equals, so this matches the very same column object.
        if (nextCell._column.equals(targetCol))
        {
          // Replacing an existing cell's value requires a non-null value when assertions are
          // enabled. A new cell may hold null.
          nextCell.setValue(value);
          exists = true;
          break;
        }
      }
    }
    // If the cell doesn't alredy exist, add a new cell with the object at the referenced row and column
    if (!exists)
    {
      // The same Cell object is put in both the row and the column, so clearing it through one is
      // seen through the other.
      Cell newCell = new Cell(value, targetRow, targetCol);
      targetRow.addCell(newCell);
      targetCol.addCell(newCell);
    }
  }


  /**
   * Fetch the value of the first cell in the column referenced by key.
   * @param columnKey The class of the object in the column dimension. This cannot be null.
   */
  synchronized public V getFirstColumnValue(C columnKey)
  {
    assert(columnKey != null);

    V firstValue = null;
    RowColumn<C> col = _columns.get(columnKey);
    // Returns null if the column is absent, or if its first cell holds null.
    if (col != null)
      firstValue = col.getFirstCell().getValue();
    return firstValue;
  }

  /**
   * Fetch the value of the first cell in each column.
   */
  synchronized public List<V> getFirstColumnValues()
  {
    // Gives one value per column, in column-key order.
    List<V> returnVals = new ArrayList<V>();
    Collection<RowColumn<C>> cols = _columns.values();
    for (RowColumn<C> nextCol : cols)
      returnVals.add(nextCol.getFirstCell().getValue());
    return returnVals;
  }

  /**
   * Fetch the value of the first cell in the row referenced by key.
   * @param rowKey The class of the object in the row dimension. This cannot be null.
   */
  synchronized public V getFirstRowValue(R rowKey)
  {
    assert (rowKey != null);

    V firstValue = null;
    RowColumn<R> row = _rows.get(rowKey);
    if (row != null)
      firstValue = row.getFirstCell().getValue();
    return firstValue;
  }

  /**
   * Fetch the value of the first cell in each row.
   */
  synchronized public List<V> getFirstRowValues()
  {
    List<V> returnVals = new ArrayList<V>();
    Collection<RowColumn<R>> rows = _rows.values();
    for (RowColumn<R> nextRow : rows)
      returnVals.add(nextRow.getFirstCell().getValue());
    return returnVals;
  }

  /**
   * Clears the cells of a given column in all rows and removes the column.
   * Rows left empty are removed afterwards.
   */
  synchronized public void removeByColumn(C columnKey)
  {
    assert(columnKey != null);

    RowColumn<C> column = _columns.get(columnKey);
    if (column != null)
    {
      Collection<Cell> cells = column.getCells();
      assert(cells != null);
      // Empty out the column by removing all cells in that column (setting their value to null)
      for (Cell nextCell : cells)
        nextCell.clear();

      // Remove the column
      _columns.remove(columnKey);

      // Sweep all rows for emptiness
      sweepRows();
    } 
  }


  /**
   * Clears the cells of a given row in all its columns and removes the row.
   * Columns left empty are removed afterwards.
   */
  synchronized public void removeByRow(R rowKey)
  {
    assert(rowKey != null);

    RowColumn<R> row = _rows.get(rowKey);
    if (row != null)
    {
      Collection<Cell> cells = row.getCells();
      assert(cells != null);

      // Empty out the row by clearing all cells in that row (setting their value to null)
      for (Cell nextCell : cells)
        nextCell.clear();
  
      // Remove the row
      _rows.remove(rowKey);

      // Sweep all columns for emptiness
      sweepColumns();
    }
  }


  /**
   * Print in a row-column fashion the contents of the table.
   */
  synchronized public String streamFilled()
  {
    // Each row gets one bracket per column, and "[     ]" where no cell exists. Example: row r1
    // with c1=a, under columns c1 and c2, gives "[a][     ]".
    StringBuffer table = new StringBuffer();
    // put rows as rows in the table, columns as cols.
    for (RowColumn<R> nextRow : _rows.values())
    {
      for (RowColumn<C>nextColumn : _columns.values())
      {
        boolean found = false;
        for (Cell nextCell : nextRow._cells)
        {
          if (nextCell._column.equals(nextColumn))
          {
            table.append("[");
            table.append(nextCell.getValue());
            table.append("]");
            found = true;
            break;
          }
        }
        if (!found)
          table.append("[     ]");
      }
      table.append("\n");
    }
   return table.toString();
  }


  /**
   * Call during removal processes if stuff was emptied out of any columns
   */
  private void sweepColumns()
  {
    // Keys are copied first so that removing columns does not disturb the iteration.
    List<C> columns = new ArrayList<C>(_columns.keySet());
    for (int i = 0; i < columns.size(); i++)
    {
      C nextColKey = columns.get(i);
      RowColumn<C> nextCol = _columns.get(nextColKey);
      // Besides dropping empty columns, this removes cleared cells from the columns that survive.
      if (nextCol.isEmpty())
      {
        _columns.remove(nextColKey);
      }
    }
  }


  /**
   * Call during removal processes if stuff was emptied out of any rows
   */
  private void sweepRows()
  {
    List <R> rows = new ArrayList<R>(_rows.keySet());
    for (int i = 0; i < rows.size(); i++)
    {
      R nextRowKey = rows.get(i);
      RowColumn<R> nextRow = _rows.get(nextRowKey);
      if (nextRow.isEmpty())
        _rows.remove(nextRowKey);        
    } 
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "{" + streamFilled() + "}";
  }
  

  /**
   * A row contains a set of cells for a given value.
   * A column stores a set of sorted cells for a given object.
   */
  private class RowColumn<T>
  {
    protected final TreeSet<Cell> _cells;
    private T _key;

    public RowColumn(T key, Comparator<Cell> comparator)
    {
      _key = key;
      _cells = new TreeSet<Cell>(comparator);
    }

    public void addCell(Cell newCell)
    {
      _cells.add(newCell);
    }
    
    public Cell getFirstCell()
    {
      return _cells.first();
    }

    public Collection<Cell> getCells()
    {
      return _cells;
    }

    public T getKey()
    {
      return _key;
    }


    /**
     * Also prunes cleared cells as a side effect. Example: a row with cells [x, cleared] drops the
     * cleared cell and returns false.
     */
    public boolean isEmpty()
    {
      boolean empty = true;
      // The loop iterates over a copy, because cells are removed from _cells along the way.
      Collection<Cell> allCells = new ArrayList<Cell>(_cells);
      for (Cell nextCell : allCells)
      {
        if (!nextCell.isEmpty())
          empty = false;
        else
          _cells.remove(nextCell);  // items that are empty should be removed anyways
      }
      return empty;
    }
  }
    
    
  private class Cell
  {
    private V _object = null;

    private RowColumn<R> _row;
    private RowColumn<C> _column;

    public Cell(V object, RowColumn<R> row, RowColumn<C> column)
    {
      _object = object;
      _row = row;
      _column = column;
    }


    public void clear()
    {
      _object = null;
    }


    public RowColumn<C> getColumn()
    {
      return _column;
    }


    public RowColumn<R> getRow()
    {
      return _row;
    }


    public V getValue()
    {
      return _object;
    }


    public boolean isEmpty()
    {
      // The object must be null for it to be empty
      return _object == null;
    }


    public void setValue(V value)
    {
      assert(value != null);
      _object = value;
    }

    public String toString()
    {
      return _object != null ? _object.toString() : "null";
    }
  }

  /**
   * TreeSet treats cells that compare equal as the same cell, so a row holds at most one cell per
   * column key.
   */
  private class CellColumnComparator implements Comparator<Cell>
  {
    public int compare(Cell o1, Cell o2)
    {
      int index = 0;
      if (_columnComparator != null)
      {
        C col1Key = o1._column.getKey();
        C col2Key = o2._column.getKey();
        index = _columnComparator.compare(col1Key, col2Key);
      }
      else
      {
        // Without a comparator, cells follow the natural order of their column keys.
        index = o1._column.getKey().compareTo(o2._column.getKey());
      }
      return index;
    }
  }

  private class CellRowComparator implements Comparator<Cell>
  {
    public int compare(Cell o1, Cell o2)
    {
      int index = 0;
      if (_rowComparator != null)
      {
        R row1Key = o1._row.getKey();
        R row2Key = o2._row.getKey();
        index = _rowComparator.compare(row1Key, row2Key);
      }
      else
      {
        index = o1._row.getKey().compareTo(o2._row.getKey());
      }
      return index;
    }
  }
}
