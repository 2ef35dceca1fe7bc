/*
 * Checks the running statistics of Accumulator and BasicAccumulator, and the exact format of their
 * toString output.
 */
package com.bea.workshop.common.util.performance;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.text.DecimalFormat;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class AccumulatorTest {

  @Test
  public void accumulatesTotalsAveragesAndExtremes() {
    Accumulator acc = new Accumulator("build", "build times");
    // An empty accumulator reports an average of 0 rather than dividing by zero.
    assertEquals(0, acc.avg(), 0);
    acc.addOp(4);
    acc.addOp(1);
    acc.addOp(7);
    // This adds three operations of 2. The total becomes 4+1+7+3×2 = 18 over 6 operations, an
    // average of 3, with min and max staying at 1 and 7 and the last value becoming 2.
    acc.addWeightedAvg(2, 3);  // three operations of 2
    assertEquals(6, acc.getOpCount());
    assertEquals(18, acc.getTotal(), 0);
    assertEquals(3, acc.avg(), 0);
    assertEquals(1, acc.getMin(), 0);
    assertEquals(7, acc.getMax(), 0);
    assertEquals(4, acc.getFirst(), 0);
    assertEquals(2, acc.getLast(), 0);
    assertEquals("[ name( build ), opCount( 6 ), total( 18.00 ), avg( 3.00 ), min( 1.00 ), max( 7.00 ), first( 4.00 ),"
        + " last( 2.00 ), description( build times ) ]", acc.toString(new DecimalFormat("0.00")));
  }

  @Test
  public void basicAccumulatorShowsUnits() {
    BasicAccumulator acc = new BasicAccumulator();
    acc.setTotal(5);
    assertEquals(5, acc.avg(), 0);  // no operations: the average is the total
    acc.setOpCount(2);
    acc.setUnits("ms");
    // With two operations the average becomes 5/2 = 2.5, each amount is followed by its units, and
    // the missing name and description print as empty.
    assertEquals("[ name(  ), opCount( 2 ), total( 5.0 ms ), avg( 2.5 ms ), description(  ) ]", acc.toString());
  }
}
