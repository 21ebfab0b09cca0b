package COM.ibm.storage.storwatch.vsx;

import static COM.ibm.storage.storwatch.vsx.VsxTestSupport.*;
import static org.junit.Assert.*;

import COM.ibm.storage.storwatch.core.Schedule;
import COM.ibm.storage.storwatch.coreimpl.Scheduler;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VSXPerformanceTaskTest {
   static final int PORT = 19400;

   @Rule
   public TemporaryFolder home = new TemporaryFolder();

   @BeforeClass
   public static void serve() throws Exception {
      // Starts the example machines only once per JVM and sets the protocol and retry settings;
      // the properties after it give a one-second frequency and a five-second duration.
      startStandIns();
      System.setProperty("vsx.perf.receiver", "127.0.0.1");
      System.setProperty("vsx.perf.port", Integer.toString(PORT));
      System.setProperty("vsx.perf.frequency", "1");
      System.setProperty("vsx.perf.duration", "5");
   }

   @Test(timeout = 60000)
   public void collectsStatisticsOfEachRegisteredClusterThenDisablesThem() throws Exception {
      // An empty database without tables; Scheduler.main is handed the schema file and
      // register.sql as arguments.
      newDatabase();
      System.setProperty("storwatch.home", home.getRoot().getPath());
      // output() captures everything the run prints while still echoing it.
      output(() -> Scheduler.main(new String[] {"COM.ibm.storage.storwatch.vsx.VSXPerformanceTask", "EXAMPLE", "admin", "VSX",
                                                SCHEMA, EXAMPLE + "register.sql"}));

      // the fresh database's first task sequence number is the task's id
      assertEquals("[[1, 7512345, 0, 1, R0], [1, 7512345, 0, 1, R1], [1, 7512345, 1, 2, R2], [1, 7512345, 1, 2, R3], "
                   + "[1, 7554321, 16, 1, A0], [1, 7554321, 16, 1, A1], [1, 7554321, 17, 2, A2]]",
                   rows("SELECT * FROM VPCFG ORDER BY M_MACH_SN, M_ARRAY_ID").toString());
      // Volumes registered per machine: five for 7512345 and four for 7554321.
      assertEquals("[[1, 7512345, 5], [1, 7554321, 4]]",
                   rows("SELECT P_TASK, M_MACH_SN, COUNT(*) FROM VPVOL GROUP BY P_TASK, M_MACH_SN").toString());

      // one row per rank and per volume of each interval
      Vector ranks = rows("SELECT M_MACH_SN, COUNT(*), MIN(PC_INT_SECS), MIN(PC_IO_READ), MIN(P_TASK), MAX(P_TASK) "
                          + "FROM VPCRK GROUP BY PC_INDEX, M_MACH_SN");
      // Each group is one interval (PC_INDEX) of one machine: its serial, its row count, the
      // smallest interval seconds, the smallest counter and the range of task ids.
      Vector volumes = rows("SELECT M_MACH_SN, COUNT(*), MIN(PC_INT_SECS), MIN(PC_N_IO_R), MIN(P_TASK), MAX(P_TASK) "
                            + "FROM VPCCH GROUP BY PC_INDEX, M_MACH_SN");
      // Four or more interval-and-machine groups must have been stored during the run.
      assertTrue(ranks.size() >= 4);
      assertEquals(ranks.size(), volumes.size());
      for (int i = 0; i < ranks.size(); i++) {
         Vector rank = (Vector) ranks.elementAt(i);
         Vector volume = (Vector) volumes.elementAt(i);
         // 7512345 has four ranks and five volumes registered, and 7554321 has three ranks and
         // four volumes, so each group must hold exactly one row per rank or volume.
         boolean first = rank.elementAt(0).equals("7512345");
         assertEquals("[" + rank.elementAt(0) + ", " + (first ? 4 : 3) + "]", rank.subList(0, 2).toString());
         assertEquals("[" + rank.elementAt(0) + ", " + (first ? 5 : 4) + "]", volume.subList(0, 2).toString());
         for (Vector row : new Vector[] {rank, volume}) {
            // Every interval is at least a second long, its counters grew, and all rows belong to
            // task 1.
            assertTrue(((Integer) row.elementAt(2)).intValue() >= 1);
            assertTrue(((Integer) row.elementAt(3)).intValue() > 0);
            assertEquals("[1, 1]", row.subList(4, 6).toString());
         }
      }

      // Listens on the statistics port for 2.5 seconds after the run; the test passes only if that
      // wait times out, that is if no machine still sends.
      try (ServerSocket port = new ServerSocket(PORT)) {
         port.setSoTimeout(2500);
         port.accept();
         fail("statistics still arrive");
      } catch (SocketTimeoutException e) {
      }
   }

   @Test(timeout = 60000)
   public void cancelEndsTheCollectionLongBeforeItsDuration() throws Exception {
      // Schema plus register.sql without Scheduler; the task is created here with id 1.
      newSchema();
      sqlFile(EXAMPLE + "register.sql");
      System.setProperty("vsx.perf.frequency", "60");
      System.setProperty("vsx.perf.duration", "60");
      VSXPerformanceTask task = new VSXPerformanceTask();
      task.init(new Schedule("EXAMPLE", "admin", "VSX", new Integer(1)));
      serve();

      // The task runs on its own thread, so this thread can wait for it to start receiving and
      // then cancel it.
      Thread runner = new Thread(task::run);
      long start = System.currentTimeMillis();
      String out = output(() -> {
         runner.start();
         // written is the buffer that output() installed just before this action, so it holds the
         // task's output so far.
         while (!written.toString().contains("Receiving performance statistics")) {
            Thread.sleep(100);
         }
         task.cancel();
         runner.join();
      });
      // The whole run must end within 60000 / 3 = 20000 ms of the start.
      assertTrue(System.currentTimeMillis() - start < 60000 / 3);
      assertTrue(out.trim().endsWith("Performance data collection of schedule EXAMPLE finished."));
   }

   @Test(timeout = 60000)
   public void disableLeavesOutServersToBeLeftEnabled() throws Exception {
      newSchema();
      sqlFile(EXAMPLE + "register.sql");
      VSXPerformanceTask task = new VSXPerformanceTask();
      task.init(new Schedule("EXAMPLE", "admin", "VSX", new Integer(1)));
      // Two servers are in the list, and entry 0 has its status set to N.
      task.putServerList(0, "127.0.0.2");
      task.putServerList(1, "127.0.0.3");
      task.setServerListStatus(0, 1, "N");

      String out = output(() -> new VSXPManagerTaskS(task).run());
      assertTrue(out.contains("7554321: statistics off"));
      assertFalse(out.contains("7512345: statistics off"));
      assertTrue(out.contains("Storage server 127.0.0.2 will not will be disabled"));
   }
}
