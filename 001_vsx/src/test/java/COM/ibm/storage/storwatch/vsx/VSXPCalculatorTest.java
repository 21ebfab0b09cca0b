/*
 * Checks what VSXPCalculator stores when it is given successive statistics samples of cluster 1 of
 * machine S1 for task 7. It stores rank rows in VPCRK and volume rows in VPCCH, and it keeps a
 * sample serialized under the home folder. setUp builds a new Derby schema with one registered
 * rank and volume, sets the properties the task reads and creates the task. Each test then passes
 * two or three samples built by stats() through calculate() and compares query results or the
 * saved sample. Every counter of a sample holds the same value, so one difference shows in every
 * counter column.
 */
package COM.ibm.storage.storwatch.vsx;

import static COM.ibm.storage.storwatch.vsx.VsxTestSupport.*;
import static org.junit.Assert.*;

import COM.ibm.storage.storwatch.core.Schedule;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.Time;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seascape.info.rsCacheIO;
import seascape.info.rsCacheStats;
import seascape.info.rsInfoVector;
import seascape.info.rsPerfStats;
import seascape.info.rsRankStats;
import seascape.info.rsReadWrite;
import seascape.info.rsStatsConfig;

/**
 * The rules VSXPCalculator applies to the statistics of one cluster (host localhost) of task 7.
 */
public class VSXPCalculatorTest {
   /**
    * Start stamp in epoch milliseconds; later samples are 60000 ms (one minute) after it, or one
    * minute before it in the test of older statistics.
    */
   static final long T = 1781000000000L;

   /**
    * Serves as storwatch.home, so the sample the calculator saves lands in this folder, where
    * saved() reads it back.
    */
   @Rule
   public TemporaryFolder home = new TemporaryFolder();

   private VSXPerformanceTask task;

   @Before
   public void setUp() throws Exception {
      newSchema();
      // Registers rank R0 and volume 0 of machine S1 for task 7, the same rank and volume that
      // stats() reports.
      sql("INSERT INTO VPCFG VALUES (7, 'S1', 0, 1, 'R0')", "INSERT INTO VPVOL VALUES (7, 'S1', 0, 0)");
      System.setProperty("storwatch.home", home.getRoot().getPath());
      System.setProperty("vsx.perf.port", "19401");
      System.setProperty("vsx.perf.frequency", "60");
      task = new VSXPerformanceTask();
      // Schedule id 7 becomes the task id that rows carry as P_TASK; entry 0 of the server list is
      // what the configuration test reads back.
      task.init(new Schedule("EXAMPLE", "admin", "VSX", new Integer(7)));
      task.putServerList(0, "127.0.0.1");
   }

   /**
    * One sample of host localhost with one rank R0 and one cache volume, stamped with the zone
    * Asia/Tokyo, whose read, write and eight operation counters all equal counter.
    */
   private static rsPerfStats stats(String version, String serial, int cluster, long stamp, long counter, rsStatsConfig config) {
      Date time = new Date(stamp);
      rsReadWrite rw = new rsReadWrite(counter, counter);
      rsInfoVector ranks = new rsInfoVector();
      ranks.addElement(new rsRankStats(0, "R0", 8, time, "Asia/Tokyo", rw, rw, rw));
      rsInfoVector volumes = new rsInfoVector();
      long[] ops = {counter, counter, counter, counter, counter, counter, counter, counter};
      volumes.addElement(new rsCacheStats(0, 0, "R0", time, "Asia/Tokyo", new rsCacheIO(rw, rw), new rsCacheIO(rw, rw), ops));
      return new rsPerfStats(version, cluster, serial, "localhost", config, ranks, volumes);
   }

   private void calculate(rsPerfStats stats) {
      // The constructor does all the work; the object itself is not kept.
      new VSXPCalculator(task, 7, stats, task.getMessageWriter());
   }

   private int storedRows() throws Exception {
      return rows("SELECT * FROM VPCRK").size() + rows("SELECT * FROM VPCCH").size();
   }

   /**
    * Reads back the rsPerfStats that the calculator serialized for host localhost.
    */
   private rsPerfStats saved() throws Exception {
      File f = new File(home.getRoot(), "Apps/Vsx/output/report/localhost.stats");
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
         return (rsPerfStats) in.readObject();
      }
   }

   @Test
   public void wrappedCounterCountsFromWhereItWrapped() throws Exception {
      // 4294967000 is 296 below 2^32 = 4294967296, so the drop to 100 is expected to count as 296
      // + 100 = 396 operations over the 60 seconds.
      calculate(stats("3.0", "S1", 1, T, 4294967000L, null));
      calculate(stats("3.0", "S1", 1, T + 60000, 100, null));
      assertEquals("[[396, 396, 60, 7, 1]]", rows("SELECT PC_IO_READ, PC_IO_WRITE, PC_INT_SECS, P_TASK, M_CLUSTER_N FROM VPCRK").toString());
      assertEquals("[[396, 396, 60, 0]]", rows("SELECT PC_N_IO_R, PC_S_CH_W, PC_INT_SECS, P_COMM FROM VPCCH").toString());
   }

   @Test
   public void delayedFastWritesArePercentOfAllFastWrites() throws Exception {
      // Each counter grows by 100; with the expected 200 fast writes and 100 delayed ones,
      // PC_DFW_AVG is 100 * 100 / 200 = 50 percent.
      calculate(stats("3.0", "S1", 1, T, 1000, null));
      calculate(stats("3.0", "S1", 1, T + 60000, 1100, null));
      assertEquals("[[200, 100, 50]]", rows("SELECT PC_DFW_IO, PC_DFW_DELAY, PC_DFW_AVG FROM VPCCH").toString());
   }

   @Test
   public void savedStatisticsOfAnotherMachineOrClusterAreReplaced() throws Exception {
      calculate(stats("3.0", "S1", 1, T, 1000, null));
      // A sample of machine S2, and then one of cluster 2, each store no rows and each becomes the
      // saved sample in place of the last one.
      calculate(stats("3.0", "S2", 1, T + 60000, 2000, null));
      assertEquals(0, storedRows());
      assertEquals("S2", saved().machineSerial());

      calculate(stats("3.0", "S2", 2, T + 120000, 3000, null));
      assertEquals(0, storedRows());
      assertEquals(2, saved().clusterNumber());
   }

   @Test
   public void olderStatisticsAreNeitherCalculatedNorSaved() throws Exception {
      calculate(stats("3.0", "S1", 1, T, 1000, null));
      // A sample a minute older than the saved one stores nothing and leaves the saved stamp at T.
      calculate(stats("3.0", "S1", 1, T - 60000, 2000, null));
      assertEquals(0, storedRows());
      assertEquals(T, ((rsRankStats) saved().getRankStats().elementAt(0)).timeStamp().getTime());
   }

   @Test
   public void configurationChangedElsewhereLeavesTheClusterEnabled() throws Exception {
      calculate(stats("3.0", "S1", 1, T, 1000, null));
      // Unlike the earlier calls, this sample carries a configuration of its own; the test expects
      // no rows, status N at server entry 0, and the earlier sample kept as the saved one.
      calculate(stats("3.0", "S1", 1, T + 60000, 2000, new rsStatsConfig(false, "127.0.0.1", 19999, 60)));
      assertEquals(0, storedRows());
      assertEquals("N", task.getServerList()[0][1]);
      assertEquals(T, ((rsRankStats) saved().getRankStats().elementAt(0)).timeStamp().getTime());
   }

   @Test
   public void codeLevelBelow3MovesTimeStampsFromTheServersTimeZone() throws Exception {
      // such a machine stamps its Tokyo wall-clock time
      long wall = T + TimeZone.getTimeZone("Asia/Tokyo").getOffset(T) - TimeZone.getDefault().getOffset(T);
      // With a default zone of UTC, wall is T plus nine hours; code level 2.5 is expected to shift
      // it back, so the stored date and times read as T and T + 60000.
      calculate(stats("2.5", "S1", 1, wall, 1000, null));
      calculate(stats("2.5", "S1", 1, wall + 60000, 2000, null));
      // java.sql.Date and Time print in the JVM's default zone, and so do the column values that
      // rows() returns.
      String expected = "[[" + new java.sql.Date(T) + ", " + new Time(T) + ", " + new Time(T + 60000) + "]]";
      assertEquals(expected, rows("SELECT PC_DATE_B, PC_TIME_B, PC_TIME_E FROM VPCRK").toString());
      assertEquals(expected, rows("SELECT PC_DATE_B, PC_TIME_B, PC_TIME_E FROM VPCCH").toString());
   }
}
