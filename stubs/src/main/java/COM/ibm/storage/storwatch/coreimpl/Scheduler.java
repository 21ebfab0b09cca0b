// Stand-in for the host framework's scheduler: runs one task once, the way the host starts it.
//   java COM.ibm.storage.storwatch.coreimpl.Scheduler <task class> <schedule id> <creator> <type> [SQL file ...]
// It runs the SQL files (statements end with ';'), takes the next task sequence number, creates
// the task, and calls init(schedule) then run(). Stopped while the task runs (SIGINT or SIGTERM),
// it cancels the task, as the host does, and waits until run() has returned.
package COM.ibm.storage.storwatch.coreimpl;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.IndexGenerationAPI;
import COM.ibm.storage.storwatch.core.Schedule;
import COM.ibm.storage.storwatch.core.ScheduledTask;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Scheduler {
   public static void main(String[] args) throws Exception {
      if (args.length < 4) {
         System.err.println("usage: Scheduler <task class> <schedule id> <creator> <type> [SQL file ...]");
         System.exit(2);
      }
      Database db = APIFactory.getDatabase(false);
      for (int f = 4; f < args.length; f++) {
         String[] statements = new String(Files.readAllBytes(Paths.get(args[f]))).replaceAll("(?m)^\\s*--.*$", "").split(";");
         for (int i = 0; i < statements.length; i++) {
            if (statements[i].trim().length() > 0) {
               db.dbPrepStatement(statements[i].trim()).execute();
            }
         }
         db.dbCommit(true);
         System.out.println("Scheduler: ran " + args[f]);
      }
      Integer seqNum = ((IndexGenerationAPI) APIFactory.getAPI("IndexGenerationAPI")).getNextIndex("I_TASK_SEQ_IDX", db);
      db.dbCommit(true);
      db.dbDrop();

      ScheduledTask task;
      try {
         task = (ScheduledTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException e) {
         System.err.println("Scheduler: no task class " + args[0]);
         System.exit(1);
         return;
      }
      task.init(new Schedule(args[1], args[2], args[3], seqNum));
      final ScheduledTask running = task;
      final Thread runner = Thread.currentThread();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
         running.cancel();
         try {
            runner.join();
         } catch (InterruptedException e) {
         }
      }));
      task.run();
   }
}
