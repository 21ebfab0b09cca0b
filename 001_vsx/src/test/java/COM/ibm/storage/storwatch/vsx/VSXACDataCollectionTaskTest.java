/*
 * Runs the asset and capacity collection end to end: each test builds a fresh database, loads SQL
 * through Scheduler.main as schedule EXAMPLE of user admin and type VSX, then checks the stored
 * rows. The cases are a full collection, an unreachable cluster, the protocol setting, a serial
 * number without a VMPDX row, the monthly capacity history, a missing schema and the task's own
 * main. Expected dates come from the current clock, so the tests hold on any day.
 */
package COM.ibm.storage.storwatch.vsx;

import static COM.ibm.storage.storwatch.vsx.VsxTestSupport.*;
import static org.junit.Assert.*;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessagesAPI;
import COM.ibm.storage.storwatch.coreimpl.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VSXACDataCollectionTaskTest {
   static final String TASK = "COM.ibm.storage.storwatch.vsx.VSXACDataCollectionTask";

   @Rule
   public TemporaryFolder home = new TemporaryFolder();

   @BeforeClass
   public static void serve() throws Exception {
      startStandIns();
   }

   private String schedule(String... sqlFiles) throws Exception {
      // Points storwatch.home at this test's temporary folder before each run.
      System.setProperty("storwatch.home", home.getRoot().getPath());
      // Arguments: task class, schedule id, creator, type, then the SQL files in the order given.
      String[] args = new String[4 + sqlFiles.length];
      args[0] = TASK;
      args[1] = "EXAMPLE";
      args[2] = "admin";
      args[3] = "VSX";
      System.arraycopy(sqlFiles, 0, args, 4, sqlFiles.length);
      return output(() -> Scheduler.main(args));
   }

   private File sqlFile(String... statements) throws Exception {
      File f = home.newFile();
      Files.write(f.toPath(), String.join(";\n", statements).getBytes());
      return f;
   }

   private static String today() {
      return new Date(System.currentTimeMillis()).toString();
   }

   @Test(timeout = 60000)
   public void collectsAssetAndCapacityOfEachRegisteredCluster() throws Exception {
      newDatabase();
      // Adds a third cluster, index 3 with serial 7599999, whose collection stores nothing: its
      // VMPDX row stays all null, it gets no VMCAP row, and the VTSTATM row reads 3, 2 and 1.
      File wrongPassword = sqlFile(
         "INSERT INTO VSCHT VALUES ('EXAMPLE', 'admin', 'VSX', 3, 1)",
         "INSERT INTO VCLUA VALUES (3, 1, 0, '127.0.0.2', 'admin', 'd3Jvbmc=', '80')",
         "INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN) VALUES (3, '7599999')");
      schedule(SCHEMA, EXAMPLE + "register.sql", wrongPassword.getPath());

      // A single task run gives one VTSEQ row dated today; its index keys the VMCAP and VTSTATM
      // rows checked below.
      Vector seq = rows("SELECT I_TASK_SEQ_IDX, D_TASK_DATE FROM VTSEQ");
      assertEquals(1, seq.size());
      Object task = ((Vector) seq.elementAt(0)).elementAt(0);
      assertEquals(today(), ((Vector) seq.elementAt(0)).elementAt(1).toString());

      // Code level 3.0 gives F_SILVERTIP Y and 2.5 gives N, since compareVersion("3.0", level)
      // returns 0 or 2 only when the level is 3.0 or newer; both task dates are today because this
      // is the first collection.
      assertEquals("[[1, 7512345, 2105-F20, SHARK1, 3.0, America/New_York, Y, " + today() + ", " + today() + "], "
                   + "[2, 7554321, 2105-E10, SHARK2, 2.5, Europe/Berlin, N, " + today() + ", " + today() + "], "
                   + "[3, 7599999, null, null, null, null, null, null, null]]",
                   rows("SELECT * FROM VMPDX ORDER BY I_VSM_IDX").toString());
      // Capacity per cluster is total, FB, CKD, unformatted: 840 + 315 + 210 = 1365 and 630 + 630
      // + 140 = 1400, so each total is the sum of its parts.
      assertEquals("[[1, " + task + ", 1365, 840, 315, 210, " + today() + "], [2, " + task + ", 1400, 630, 630, 140, " + today() + "]]",
                   rows("SELECT * FROM VMCAP ORDER BY I_VSM_IDX").toString());

      Calendar month = Calendar.getInstance();
      month.set(Calendar.DATE, 1);
      String first = new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
      // VMKHCAP keeps one row per serial number, dated the first of the current month, with the
      // total capacity.
      assertEquals("[[" + first + ", 7512345, 1365], [" + first + ", 7554321, 1400]]",
                   rows("SELECT D_MONTH_DATE, I_VSM_SN, Q_VSM_TOTAL_CAP FROM VMKHCAP ORDER BY I_VSM_SN").toString());
      assertEquals("[[" + task + ", 3, 2, 1]]", rows("SELECT * FROM VTSTATM").toString());
   }

   @Test(timeout = 60000)
   public void clusterWhereNothingListensIsRedrivenLaterThenFails() throws Exception {
      newDatabase();
      String out = schedule(SCHEMA, sqlFile(
         "INSERT INTO VSCHT VALUES ('EXAMPLE', 'admin', 'VSX', 1, 1)",
         "INSERT INTO VCLUA VALUES (1, 1, 0, '127.0.0.9', 'admin', 'c2VjcmV0MQ==', '80')",
         "INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN) VALUES (1, '7500009')").getPath());
      assertTrue(out.contains("Starting retry of A/C Data Collection for storage server 7500009 at IP address 127.0.0.9"));
      assertTrue(out.contains("was unsuccessful. No more redrive attempts will be made."));
      assertEquals("[[1, 1, 0, 1]]", rows("SELECT * FROM VTSTATM").toString());
   }

   @Test(timeout = 60000)
   public void protocolSettingNamesTheProtocolUsed() throws Exception {
      newDatabase();
      System.setProperty("vsx.protocol", "https");
      try {
         schedule(SCHEMA, EXAMPLE + "register.sql");
      } finally {
         System.setProperty("vsx.protocol", "http");
      }
      // The counts follow the pattern of the one-cluster failure above, 1, 0, 1, now for two
      // clusters: 2, 0, 2.
      assertEquals("[[1, 2, 0, 2]]", rows("SELECT * FROM VTSTATM").toString());
   }

   @Test(timeout = 60000)
   public void serialWithoutVmpdxRowStoresNothing() throws Exception {
      newDatabase();
      schedule(SCHEMA, sqlFile(
         "INSERT INTO VSCHT VALUES ('EXAMPLE', 'admin', 'VSX', 1, 1)",
         "INSERT INTO VCLUA VALUES (1, 1, 0, '127.0.0.2', 'admin', 'c2VjcmV0MQ==', '80')",
         "INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN) VALUES (1, '7500001')").getPath());
      // The cluster's own serial number has no VMPDX row here, so getSharableData returns an empty
      // session and nothing is stored; the registered row keeps only its index and serial.
      assertEquals("[[1, 7500001, null, null, null, null, null, null, null]]", rows("SELECT * FROM VMPDX").toString());
      assertEquals(0, rows("SELECT * FROM VMCAP").size());
      assertEquals(0, rows("SELECT * FROM VMKHCAP").size());
   }

   @Test
   public void capacityHistoryUpdatesThisMonthAndPurgesOldRows() throws Exception {
      // Only the schema is created; VSXCapHistKp runs directly, without a scheduled task.
      newSchema();
      Calendar month = Calendar.getInstance();
      month.set(Calendar.DATE, 1);
      String first = new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
      Calendar old = Calendar.getInstance();
      old.add(Calendar.YEAR, -4);
      String fourYears = new SimpleDateFormat("yyyy-MM-dd").format(old.getTime());
      Calendar lastYear = (Calendar) month.clone();
      lastYear.add(Calendar.YEAR, -1);
      String yearAgo = new SimpleDateFormat("yyyy-MM-dd").format(lastYear.getTime());
      // Set-up: this month's VMCAP rows for both machines, a current and a four-year-old history
      // row for 7512345, and a year-old one for 7554321.
      sql("INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN, I_VSM_TYPE, I_SHORT_NAME, D_TASK_DATE_FIRST) VALUES (1, '7512345', '2105-F20', 'SHARK1', '" + first + "')",
          "INSERT INTO VMCAP VALUES (1, 5, 900, 500, 300, 100, CURRENT_DATE)",
          "INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN, I_VSM_TYPE, I_SHORT_NAME, D_TASK_DATE_FIRST) VALUES (2, '7554321', '2105-E10', 'SHARK2', '" + first + "')",
          "INSERT INTO VMCAP VALUES (2, 5, 400, 200, 100, 100, CURRENT_DATE)",
          "INSERT INTO VMKHCAP VALUES ('" + yearAgo + "', '7554321', 'SHARK2', '2105-E10', 300, 100, 100, 100, '" + yearAgo + "')",
          "INSERT INTO VMKHCAP VALUES ('" + first + "', '7512345', 'SHARK1', '2105-F20', 800, 400, 300, 100, '" + first + "')",
          "INSERT INTO VMKHCAP VALUES ('" + fourYears + "', '7512345', 'SHARK1', '2105-F20', 700, 300, 300, 100, '" + fourYears + "')");

      Database db = APIFactory.getDatabase(false);
      new VSXCapHistKp(((MessagesAPI) APIFactory.getAPI("MessagesAPI")).createMessageWriter(APIFactory.getInstalledLocale(), "TEST",
                                                  "COM.ibm.storage.storwatch.vsx.resources.VSXMessages", null))
         .updateCapHistKp(db);
      db.dbCommit(true);
      db.dbDrop();

      // 7512345's current-month row now holds 900, 500, 300, 100 from VMCAP with today's date and
      // its four-year-old row is gone; 7554321 keeps its year-old row and gains a current-month
      // row of 400, 200, 100, 100.
      assertEquals("[[" + first + ", 7512345, 900, 500, 300, 100, " + today() + "], [" + yearAgo + ", 7554321, 300, 100, 100, 100, " + yearAgo + "], "
                   + "[" + first + ", 7554321, 400, 200, 100, 100, " + today() + "]]",
                   rows("SELECT D_MONTH_DATE, I_VSM_SN, Q_VSM_TOTAL_CAP, Q_VSM_FB_TOT_GB, Q_VSM_CKD_TOT_GB, Q_VSM_UNFORMATD_GB, D_TASK_DATE FROM VMKHCAP ORDER BY I_VSM_SN, D_MONTH_DATE").toString());
   }

   @Test(timeout = 60000)
   public void withoutTablesNothingIsCollected() throws Exception {
      newDatabase();
      // No SQL files, so no tables exist and the run stops at the database check before
      // collecting.
      String out = schedule();
      assertTrue(out.contains("The VSX database tables are missing or not at the current level: nothing is collected."));
      assertFalse(out.contains("Collecting data"));
   }

   @Test
   public void mainReadsItsPropertiesFile() throws Exception {
      File props = home.newFile("task.properties");
      Files.write(props.toPath(), "vsx.protocol=http\n".getBytes());
      // main takes a properties file path; the second run checks that a missing file is reported
      // and no task is built.
      String out = output(() -> VSXACDataCollectionTask.main(new String[] {props.getPath()}));
      assertTrue(out.contains("Closed properties file successfully"));
      assertTrue(out.contains("...finished"));

      out = output(() -> VSXACDataCollectionTask.main(new String[] {props.getPath() + ".missing"}));
      assertTrue(out.contains("java.io.FileNotFoundException"));
      assertFalse(out.contains("Calling new VSXACDataCollectionTask()"));
   }
}
