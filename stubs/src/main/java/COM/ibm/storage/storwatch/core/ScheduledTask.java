// Stand-in for the host framework: the interface of a task that the host's scheduler runs.
package COM.ibm.storage.storwatch.core;

public interface ScheduledTask {
   void init(Schedule schedule);

   void run();

   void cancel();
}
