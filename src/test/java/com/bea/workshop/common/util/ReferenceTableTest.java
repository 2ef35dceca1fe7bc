/*
 * Tests ReferenceTable, a table addressed by row keys and column keys: which value counts as first
 * for a row or column, how the comparators change that order, and how removing a column or row
 * drops rows and columns left empty. The shared table holds b2, a2, b1 and c3 in rows a to c and
 * columns 1 to 3.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ReferenceTableTest {

  private static ReferenceTable<String, Integer, String> table(boolean reversed) {
    // Null comparators give natural order; reverseOrder sorts both rows and columns descending.
    ReferenceTable<String, Integer, String> t = reversed
        ? new ReferenceTable<String, Integer, String>(Collections.reverseOrder(), Collections.reverseOrder())
        : new ReferenceTable<String, Integer, String>(null, null);
    t.add("b", 2, "b2");
    t.add("a", 2, "a2");
    t.add("b", 1, "b1");
    t.add("c", 3, "c3");
    return t;
  }

  @Test
  public void firstValuesFollowKeyOrder() {
    ReferenceTable<String, Integer, String> t = table(false);
    t.add("a", 2, "A2");  // replaces the cell
    assertEquals("A2", t.getFirstRowValue("a"));
    assertEquals("b1", t.getFirstRowValue("b"));
    assertEquals("A2", t.getFirstColumnValue(2));
    assertNull(t.getFirstColumnValue(9));
    // First value of each row in row order a, b, c: row a has only column 2, and row b's first
    // column is 1.
    assertEquals(List.of("A2", "b1", "c3"), t.getFirstRowValues());
    // First value of each column in column order: column 1 holds b1, column 2's first row is a,
    // and column 3 holds c3.
    assertEquals(List.of("b1", "A2", "c3"), t.getFirstColumnValues());
    // One line per row and one bracketed cell per column, with a blank cell where a row has no
    // value.
    assertEquals("[     ][A2][     ]\n[b1][b2][     ]\n[     ][     ][c3]\n", t.streamFilled());
  }

  @Test
  public void comparatorsOrderRowsColumnsAndCells() {
    ReferenceTable<String, Integer, String> t = table(true);
    // Rows now run c, b, a, and within row b column 2 precedes column 1, so b2 is b's first value.
    assertEquals(List.of("c3", "b2", "a2"), t.getFirstRowValues());
    // In descending row order b precedes a, so column 2's first value is b2.
    assertEquals("b2", t.getFirstColumnValue(2));
  }

  @Test
  public void removingSweepsEmptiedRowsAndColumns() {
    ReferenceTable<String, Integer, String> t = table(false);
    t.removeByColumn(3);  // row c has nothing left
    assertEquals("[     ][a2]\n[b1][b2]\n", t.streamFilled());
    t.removeByRow("b");   // column 1 has nothing left
    assertEquals("[a2]\n", t.streamFilled());
    // A removed row gives null rather than an exception.
    assertNull(t.getFirstRowValue("b"));
  }
}
