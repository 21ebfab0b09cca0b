package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.core.MessagesAPI;
import COM.ibm.storage.storwatch.core.Schedule;
import COM.ibm.storage.storwatch.core.ScheduledTask;
import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Scheduled task that collects performance statistics from every cluster registered for its
 * schedule. It enables statistics on the clusters (VSXPManagerTaskS), receives the statistics
 * they send to its port for the configured duration and hands each to VSXPCalculator, then
 * disables statistics again on the clusters it may disable.
 *
 * Settings: vsx.perf.receiver (the address the clusters send to, default this host),
 * vsx.perf.port (default 9000), vsx.perf.frequency (seconds between statistics, default 900)
 * and vsx.perf.duration (seconds of collection, default 3600).
 */
public class VSXPerformanceTask implements ScheduledTask {
   private volatile boolean aborted = false;
   private boolean enable;
   private boolean threadComplete;

   private String scheduleID, scheduleUserID, scheduleType;
   private int taskId;
   private String hostReceiver;
   private int portNumber, frequency, duration;

   private MessageWriter messageWriter;

   /**
    * One row per cluster: IP, "N" when the cluster is to be left enabled at the end, "Y" when it
    * failed, "Y" while its first statistics are still to come.
    */
   private String[][] serverList = new String[0][];
   private Hashtable clusterSiblingHash = new Hashtable();
   private Hashtable babDdmLog = new Hashtable();

   public void init(Schedule sched) {
      scheduleID = sched.getId();
      scheduleUserID = sched.getCreator();
      scheduleType = sched.getType();
      taskId = sched.getSeqNum().intValue();
      Locale locale = APIFactory.getInstalledLocale();
      MessagesAPI messagesAPI = (MessagesAPI) APIFactory.getAPI("MessagesAPI");
      messageWriter = messagesAPI.createMessageWriter(locale,
               "VSXP", "COM.ibm.storage.storwatch.vsx.resources.VSXMessages", sched);
      try {
         hostReceiver = setting("vsx.perf.receiver", InetAddress.getLocalHost().getHostAddress());
      } catch (IOException e) {
         hostReceiver = "127.0.0.1";
      }
      portNumber = Integer.parseInt(setting("vsx.perf.port", "9000"));
      frequency = Integer.parseInt(setting("vsx.perf.frequency", "900"));
      duration = Integer.parseInt(setting("vsx.perf.duration", "3600"));
   }

   private static String setting(String name, String otherwise) {
      String value = StorWatchServlet.getProperty(name);
      return value == null ? otherwise : value.trim();
   }

   public void run() {
      Object[] msgsa = new Object[] {scheduleID};
      messageWriter.writeMsg("VSXPerformanceTask.started", msgsa);
      if (!VsxApplication.isDBUpgraded()) {
         messageWriter.writeMsg("VSXDBUpgrade.DBTablesNotUpgraded");
         return;
      }
      ServerSocket listener = null;
      try {
         listener = new ServerSocket(portNumber);
         listener.setSoTimeout(1000);
         enable = true;
         runManager();

         messageWriter.writeMsg("VSXPerformanceTask.listening", new Object[] {new Integer(portNumber), new Integer(duration)});
         long end = System.currentTimeMillis() + duration * 1000L;
         while (!aborted && System.currentTimeMillis() < end) {
            Socket socket;
            try {
               socket = listener.accept();
            } catch (SocketTimeoutException e) {
               continue;
            }
            try {
               ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
               in.setObjectInputFilter(VSXUtil.REPLY_FILTER);
               Object stats = in.readObject();
               new VSXPCalculator(this, taskId, stats, messageWriter);
            } catch (Exception e) {
               VSXUtil.logException(e, messageWriter);
            } finally {
               socket.close();
            }
         }

         if (!aborted) {
            enable = false;
            runManager();
         }
      } catch (Exception e) {
         VSXUtil.logException(e, messageWriter);
      } finally {
         if (listener != null) {
            try {
               listener.close();
            } catch (IOException e) {
               VSXUtil.logException(e, messageWriter);
            }
         }
         messageWriter.writeMsg("VSXPerformanceTask.finished", msgsa);
      }
   }

   /** Runs the manager with the current enable flag and waits until it is complete. */
   private synchronized void runManager() throws InterruptedException {
      threadComplete = false;
      new VSXPManagerTaskS(this).start();
      while (!threadComplete) {
         wait();
      }
   }

   public synchronized void putThreadComplete() {
      threadComplete = true;
      notifyAll();
   }

   public void cancel() {
      aborted = true;
   }

   public boolean getAbortStatus() {
      return aborted;
   }

   public synchronized void putServerList(int i, String ip) {
      if (i >= serverList.length) {
         String[][] longer = new String[i + 1][];
         System.arraycopy(serverList, 0, longer, 0, serverList.length);
         serverList = longer;
      }
      serverList[i] = new String[] {ip, "Y", "N", "Y"};
   }

   public synchronized String[][] getServerList() {
      return serverList;
   }

   public synchronized void setServerListStatus(int row, int column, String value) {
      serverList[row][column] = value;
   }

   public Hashtable getClusterSiblingHashtable() {
      return clusterSiblingHash;
   }

   /** Whether the rank key of that serial number was logged before; records it if not. */
   public synchronized boolean isInBabDdmLogTable(String key, String serial) {
      String entry = key + " " + serial;
      if (babDdmLog.containsKey(entry)) {
         return true;
      }
      babDdmLog.put(entry, serial);
      return false;
   }

   public MessageWriter getMessageWriter() {
      return messageWriter;
   }

   public int getTaskId() {
      return taskId;
   }

   public boolean getEnable() {
      return enable;
   }

   public String getHostReceiver() {
      return hostReceiver;
   }

   public int getPortNumber() {
      return portNumber;
   }

   public int getFrequency() {
      return frequency;
   }

   public String getScheduleID() {
      return scheduleID;
   }

   public String getScheduleUserID() {
      return scheduleUserID;
   }

   public String getScheduleType() {
      return scheduleType;
   }
}
