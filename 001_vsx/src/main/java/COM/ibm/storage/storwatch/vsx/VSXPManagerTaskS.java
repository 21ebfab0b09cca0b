/*
 * Turns performance statistics collection on or off for the storage servers tied to one schedule,
 * running as a daemon thread. run opens a database handle and calls createServerList, which reads
 * the schedule, cluster and serial-number tables into six-element request rows. processRows then
 * hands each row to a TicketTaker pool of VSXPManagerThreadS workers as a VSXPManagerTicketS.
 * processReturnedTicket inspects each returned ticket: on success it calls VSXPManagerS to change
 * the server, on a retry status it queues the row for an immediate or delayed second attempt.
 * Failures are collected in nodesInError and flagged in the owning VSXPerformanceTask's server
 * list, and run's finally block reports completion to that task.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;
import COM.ibm.storage.util.tickettaker.Ticket;
import COM.ibm.storage.util.tickettaker.TicketTaker;

import java.util.Date;
import java.util.Vector;

import seascape.info.rsSeascape;

/**
 * This class issues a Ticket for each of the storage servers (up to 100
 * concurrent TicketTaker threads)
 */
public class VSXPManagerTaskS extends Thread {

  /**
   * A compile-time true constant, so every pDebug-guarded console print in run executes.
   */
  private static final boolean pDebug = true;

  // properties
  private boolean enable;
  /**
   * Forwarded unchanged to enableMachine; the init trace shows it divided by 60.
   */
  private int frequency;
  /**
   * Forwarded with hostReceiver to enableMachine for every server handled.
   */
  private int hostPortNumber;
  private int taskID;
  private String hostReceiver;
  /**
   * Placed in slot 3 of every request row built by createServerList, beside a port slot that is
   * always 80.
   */
  private String GWAPI_PATH = "/cgi/ibminfotransfer" ;

  // external variables
  MessageWriter messageWriter;

 /**
  * Used untrimmed-then-trimmed as the VSCHT filter, as the base of every TicketTaker name and as
  * the task id in redrive messages.
  */
 String schedName = "";
 String schedUserid = "";
 String schedType = "";

  /**
   * Opened in run and used by every query in createServerList, then dropped in run's finally
   * block; processReturnedTicket opens its own separate handle per ticket.
   */
  Database perfDB; // database handle

  // statistics counting
  int processedNodes;
  /**
   * Incremented once per ticket whose enableMachine call returns normally, including tickets that
   * succeed on a redrive, while processedNodes counts only tickets returned from the first pass.
   */
  int successfulNodes;
  int unsuccessfulNodes;
  Integer taskIndex;
  /**
   * One exception string per failed server; its size becomes unsuccessfulNodes. run creates all
   * three vectors before processRows, and processReturnedTicket appends to them, so that order is
   * required.
   */
  Vector nodesInError;
  /**
   * Rows whose first attempt came back RETRY1; processRows reissues them at once after the first
   * pass.
   */
  Vector nodesInRetry1;
  /**
   * Rows whose first attempt came back RETRY2; processRows reissues them only after sleeping the
   * configured retry minutes.
   */
  Vector nodesInRetry2;
  /**
   * Passed into every ticket; no code in this class changes it from false.
   */
  boolean bCertExpire = false;

  private String errmsg = "";
  /**
   * Created afresh at the start of each createServerList call and used to build the text of the
   * exception that method throws.
   */
  private StringBuffer errbuf;
  /**
   * Milliseconds to sleep before the RETRY2 pass, computed as 60000 times slpminint.
   */
  int RETRY_SLEEPTIME;

  int slpminint;
  /**
   * Text of the vsx.retryminutes property, or "30" when the property is absent.
   */
  String sleepmins = "";

  Date currentDate;

  /**
   * The owning task: supplies every setting, holds the per-server status list, carries the abort
   * flag and receives the completion notice.
   */
  VSXPerformanceTask vsxPerf;


  public static final String copyright = "(c) Copyright Example Vendor 1999, 2003";

  /**
    * Class Constructor.
    */

  public VSXPManagerTaskS(VSXPerformanceTask vsxPerf) {

    // Messaging
    this.messageWriter = vsxPerf.getMessageWriter();

    // perf task Id
    this.taskID = vsxPerf.getTaskId();

    // crucial properties
    this.enable = vsxPerf.getEnable();
    // Settings are copied once here, so changes made to vsxPerf after construction do not reach
    // this thread.
    this.hostReceiver=vsxPerf.getHostReceiver();
    this.hostPortNumber=vsxPerf.getPortNumber();
    this.frequency=vsxPerf.getFrequency();

    // Get scheduler interface to it
    this.schedName = vsxPerf.getScheduleID();
    this.schedUserid = vsxPerf.getScheduleUserID();
    this.schedType = vsxPerf.getScheduleType();

    this.vsxPerf = vsxPerf;

    // Must be set before start(), and as a daemon this thread does not keep the JVM alive on
    // shutdown.
    setDaemon(true);
  }

  /**
    * This method builds the list of storage servers of the VSCHT entries
    * for this schedule and issues a VSXPManagerTicketS for each of them
    * to enable or disable performance statistics collection.
    */
  public  void run() {

  //  Construct any messages
    Object[] messageArgsStart = new Object[] {this.schedName};

    messageWriter.trace("VSXPManagerTask.started", messageArgsStart);

    // The schedule strings are trimmed here and again in msgArgs, so a null schedule value would
    // throw before the try block and skip the finally-block completion notice.
    System.out.println ("taskID: " +
                        this.taskID + " , " +
                        "Schedule ID: " +
                        this.schedName.trim() + " , " +

                        "Schedule userid: " +
                        this.schedUserid.trim() + " , " +

                        "Schedule type: " +
                        this.schedType + " , " +

                        "enable: "  +
                        this.enable                  + " , " +

                        "hostReceiver: " +
                        this.hostReceiver         + " , " +

                        "hostPortNumber: " +
                        this.hostPortNumber    + " , " +

                        "frequency: " +
                        this.frequency             );

    // Turns the enable flag into the word shown in the init trace.
    String enablestate = ""  ;
    if (enable) enablestate =  "enable";
    else enablestate = "disable" ;

    // frequency/60 is integer division: 900 becomes 15 and any value below 60 becomes 0.
    Object[] msgArgs =  new Object[] {
                    new Integer (taskID),
                    this.schedName.trim(),
                    this.schedUserid.trim(),
                    this.schedType.trim(),
                    enablestate,
                    this.hostReceiver.trim(),
                    new Integer( this.hostPortNumber),
                    new Integer(this.frequency/60)     };

    messageWriter.trace("VSXPManagerTask.init.values" , msgArgs);

  try {

    // Must precede createServerList, which queries through perfDB.
    perfDB = APIFactory.getDatabase(false);

    // Server list
    Vector schedSNList = this.createServerList(this.schedName,
                                               this.schedUserid,
                                               this.schedType);

    // When disabling, dbCommit(false) is called on perfDB right after the list is read, before any
    // ticket is issued.
    if (enable == false) perfDB.dbCommit(false);

    // Holds the message written when the server list is empty; createServerList fills errbuf
    // beforehand.
    if (schedSNList.size () == 0) {

       errbuf.append(messageWriter.format("VSXACDataCollectionTask.server.list"));
       errbuf.append(messageWriter.format("VSXPerformanceTask.coll.term", null));

       errmsg = errbuf.toString();
      messageWriter.writeMsg(errmsg);

    }
     else {
          // Fresh vectors per run; the finally block empties and nulls them again.
          nodesInError  = new Vector ();
          nodesInRetry1 = new Vector ();
          nodesInRetry2 = new Vector ();

         int i;

         // Enabling records each server's IP in vsxPerf's list at the same index as its row, so
         // row 0's IP goes to slot 0, and so on.
         if (enable) {

           for (i=0; i<schedSNList.size(); i++) {
             Vector t = (Vector) schedSNList.elementAt(i);
             String ip  = ((String) t.elementAt(0)).trim();

             vsxPerf.putServerList(i,ip);
           }

         } else {
         // Only mark machines in VSCHT as off. There could be others off as result of performance stats collection
           String[][] cl = vsxPerf.getServerList();
           // Disabling walks vsxPerf's existing list and only looks at entries whose column 1 is
           // "N".
           for (i=0 ; i<cl.length; i++) {

             if (cl[i][1].equals("N")) {
               boolean found = false;
               String ipaddress = cl[i][0].trim() ;

                // Matches the entry's trimmed IP against the rows read for this schedule.
                for (int j=0; j<schedSNList.size(); j++) {
                  Vector t = (Vector) schedSNList.elementAt(j);
                  String ip  = ((String) t.elementAt(0)).trim();
                  if (ip.equals(ipaddress)) {
                    found = true;
                    // A matching row is dropped from the work list, so that server is not sent a
                    // disable ticket; the loop breaks at once, so the shifted indexes are never
                    // visited.
                    schedSNList.removeElementAt(j);
                    System.out.println("Storage server "+ipaddress+" will not will be disabled for perf stats collection when this task ends.");
                    break;
                  }
                }

               // An "N" entry with no matching schedule row only produces a console line.
               if (!found) {
                 System.out.println("Did not find server: " + ipaddress);
               }
             }
           }
         }

         // Runs for both enable and disable with whatever rows remain.
         this.processRows(schedSNList);

    }

  } // end of try block
    catch (DBException e) {
      // Any DBException, including one from createServerList or processRows, ends up here after
      // everything already processed has been counted.
      if (pDebug) System.out.println ("Database exception in PManagerTaskS, task ID: " + taskID);

      // perfDB is null only if getDatabase itself failed, in which case there is nothing to call
      // dbCommit(false) on.
      if (perfDB != null) {
        try {
          perfDB.dbCommit(false);
        }
        catch (DBException x) {
        }
      }

      e.printStackTrace(System.err);

      messageWriter.writeException(e);
    }
    catch (Exception e) {
      // Covers the cancellation exception thrown by checkAborted, the list-building exceptions and
      // a non-numeric retry-minutes property.
      if (pDebug) System.out.println ("Java exception in PManagerTaskS, task ID: " + taskID);

      if (perfDB != null) {
        try {
          perfDB.dbCommit(false);
        }
        catch (DBException x) {
        }
      }

      e.printStackTrace(System.err);

      messageWriter.writeException(e);
    }
    finally // try...catch block
    {
      // Runs whether or not an exception occurred, releasing the handle opened at the start of the
      // try block.
      if (perfDB != null) perfDB.dbDrop();
      // Derived from the error vector, so if the server list was empty and the vectors were never
      // created the count is 0.
      unsuccessfulNodes = nodesInError != null ? nodesInError.size() : 0;
      if (pDebug) System.out.println ("*** Total number of nodes en(dis)abled: " + this.processedNodes + " task ID: " + taskID);
      if (pDebug) System.out.println ("*** Total number of nodes successfully en(dis)abled: " + this.successfulNodes);
      if (pDebug) System.out.println ("*** Total number of nodes unsuccessfully en(dis)abled: " + this.unsuccessfulNodes);

      // Construct any messages
      messageWriter.trace("VSXPManagerTask.finished", messageArgsStart);

      // Clearing and nulling the vectors leaves no per-run state behind for a later call to run.
      if (nodesInError != null) {
         nodesInError.removeAllElements();
         nodesInError = null;
      }
       if (nodesInRetry1 != null) {
       nodesInRetry1.removeAllElements();
       nodesInRetry1 = null;
      }
      // After these cleanups, putThreadComplete tells the owning task this thread has finished, on
      // both the success path and the failure path.
      if (nodesInRetry2 != null) {
       nodesInRetry2.removeAllElements();
       nodesInRetry2 = null;
      }

      // Report completion
      vsxPerf.putThreadComplete();
    }
  }

    /**
    * Issues a ticket for each of the nodes and processes the returned
    * tickets, redriving the ones that failed.
    */

   void processRows(Vector rows) throws Exception    {
     /*
      // trace start
      */
      messageWriter.traceEntry(this.getClass().getName()
               + ".processRows");

      int i;

      // A null or empty list returns before the entry trace is matched by an exit trace.
      if (rows == null) return;
      if (rows.size() == 0) return;

      /////////////////////////////////////////////
      // Create ticket taker
      /////////////////////////////////////////////
      int MAX_TAKER_THREADS = 100;

      // The first pass uses this name; the two retry passes add "01" or "02" after the schedule
      // name so their takers are named apart.
      String takerName = schedName.trim() + ".Data-Collection";

      String id = schedName.trim();

        // Falls back to "30" minutes when vsx.retryminutes is unset; the text is only parsed if a
        // RETRY2 pass happens.
        if (StorWatchServlet.getProperty("vsx.retryminutes")==null)
           sleepmins = "30";
        else
           sleepmins = StorWatchServlet.getProperty("vsx.retryminutes");

      // trace creating ticket taker

         Object[] ticketObj = new Object[] { takerName, new Integer(MAX_TAKER_THREADS)};
         messageWriter.trace("VSXPManagerTask.createTickettaker", ticketObj );

               // Worker count is the smaller of the row count and 100: 250 rows get 100 threads,
               // while 3 rows get 3.
               TicketTaker taker = new TicketTaker(schedName.trim()+".Data-Collection"+":",
                                                     VSXPManagerThreadS.class,
                                                     rows.size() > MAX_TAKER_THREADS ? MAX_TAKER_THREADS : rows.size());

      // issue tickets
      for (i=0; i<rows.size(); i++) {

        Vector t = (Vector) rows.elementAt(i);
             // Each ticket carries its own request row and is marked as a first attempt, which
             // processReturnedTicket uses to decide whether a retry status queues a redrive.
             VSXPManagerTicketS ticket = new VSXPManagerTicketS(t, bCertExpire, messageWriter);
        ticket.setRetry(false);

        // The back reference lets worker code reach this task while handling the ticket.
        ticket.task = this;

        messageWriter.trace("VSXPManagerTask.issue.ticket");
        System.out.println("Issuing a Ticket ...");
        // After each issue, the abort flag is checked on iterations 0, 5, 10 and so on; an abort
        // stops the taker and throws out of processRows.
        taker.issueTicket(ticket);
        messageWriter.trace("VSXPManagerTask.return.ticket");
        System.out.println("Return from issuing a Ticket ...");

        // check if we have been cancelled every five tickets
        if (i % 5 == 0) checkAborted(taker);
      }


      // mark as done
       messageWriter.trace("VSXPManagerTask.finish.tickets");
       // Must be called before receiving, so that receiveTicket can return null once every issued
       // ticket has come back.
       taker.finishedIssuingTickets();

      // process returned tickets
       Ticket ticket = null;
       int x = 0;

      while(true) {
        // A null result means all tickets of this taker have been returned and the loop ends.
        ticket = taker.receiveTicket();
        if (ticket == null) break;

        // check if we have been cancelled every five tickets
        if (x % 5 == 0) checkAborted(taker);
         // x starts at 0, so the abort check runs on the first returned ticket and then on every
         // fifth one.
         x++;

        //check for exceptions & extract data
        this.processedNodes++;
        processReturnedTicket( ticket);
      }


   // Only first-pass RETRY1 results fill this vector, because redriven tickets are flagged as
   // retries and are never requeued.
   if (nodesInRetry1 != null && nodesInRetry1.size() != 0) {

     System.err.println ("Redrive IMMEDIATELY!");

        // The "01" suffix separates this taker's name from the first pass.
        takerName = schedName.trim() + "01" + ".Data-Collection";

     // trace creating ticket taker
     ticketObj = new Object[] { takerName, new Integer(MAX_TAKER_THREADS)};
     messageWriter.trace("VSXPManagerTask.createTickettaker", ticketObj );

      // Sized like the first pass: min(queued rows, 100) worker threads.
      TicketTaker retryTaker1 = new TicketTaker(schedName.trim()+"01"+".Data-Collection"+":",
                                                VSXPManagerThreadS.class,
                                                nodesInRetry1.size() > MAX_TAKER_THREADS ? MAX_TAKER_THREADS : nodesInRetry1.size()) ;

           for (i=0; i<nodesInRetry1.size(); i++) {
             Vector row = (Vector) nodesInRetry1.elementAt(i);
             String clusterIP = (String) row.elementAt(0);
             // Slot 0 is the IP and slot 5 the serial number, matching the row layout built by
             // createServerList.
             String clSerialNo = (String) row.elementAt(5);

             String clIP = clusterIP.trim();
             String clsno = clSerialNo.trim();

             Object[] msgArgss = {clsno, clIP, id};
             messageWriter.writeMsg("VSExpert.redrive",msgArgss);
             System.err.println("Start an IO redrive to storage server "+clsno+" at IP address "+clIP+ " in task "+id);

             VSXPManagerTicketS retryTicket1 = new VSXPManagerTicketS(row, bCertExpire, messageWriter);
              // Flagging the ticket as a retry means any failure status it returns is final rather
              // than queued again.
              retryTicket1.setRetry(true);
              retryTicket1.task = this;

              messageWriter.trace("VSXPManagerTask.issue.ticket");
              System.out.println("Issuing a Ticket ...");

              retryTaker1.issueTicket(retryTicket1);
              messageWriter.trace("VSXPManagerTask.return.ticket");
              System.out.println("Return from issuing retry1 Ticket ...");

              // Same cancellation cadence as the first pass, counted by the retry index.
              if (i % 5 == 0) checkAborted(retryTaker1);
            }

      // mark as done
       messageWriter.trace("VSXPManagerTask.finish.tickets");
       // Closes issuing so the receive loop below ends after the last retry ticket returns.
       retryTaker1.finishedIssuingTickets();

      // process returned tickets
       int y = 0;

      // Returned retry tickets are not added to processedNodes, but their successes still raise
      // successfulNodes.
      while(true) {
      ticket = retryTaker1.receiveTicket();
      if (ticket == null) break;

      if (y % 5 == 0) checkAborted(retryTaker1);
       y++;

      //check for exceptions & extract data
      processReturnedTicket( ticket);
     } // end of while
   } // end of retryTickets1


   // Runs after the immediate redrive pass, so RETRY2 servers wait at least the full sleep.
   if (nodesInRetry2 != null && nodesInRetry2.size() != 0) {
        System.err.println ("enter nodesInRetry2 processing. Sleep before retry");
        // Integer.parseInt throws on a non-numeric property value, which leaves processRows and is
        // reported by run.
        slpminint = Integer.parseInt(sleepmins);
        System.err.println("Redrive IO in Performance data collection task in "+sleepmins+" minutes.");
        // With the default "30", the sleep is 60000 × 30 = 1,800,000 ms; the abort flag is not
        // checked during the sleep.
        RETRY_SLEEPTIME = 60000 * slpminint;
        Thread.sleep (RETRY_SLEEPTIME);

     takerName = schedName.trim() + "02" + ".Data-Collection";

     // trace creating ticket taker
     ticketObj = new Object[] { takerName, new Integer(MAX_TAKER_THREADS)};
     messageWriter.trace("VSXPManagerTask.createTickettaker", ticketObj );

     // Built like the other takers with min(queued rows, 100) threads, under a "02" name.
     TicketTaker retryTaker2 = new TicketTaker(schedName+"02"+".Data-Collection"+":",
                                               VSXPManagerThreadS.class,
                                               nodesInRetry2.size() > MAX_TAKER_THREADS ? MAX_TAKER_THREADS : nodesInRetry2.size()) ;

    // Issues every delayed row as a retry ticket, so each server is attempted at most twice in one
    // run.
    for (i=0; i<nodesInRetry2.size(); i++) {
      Vector row = (Vector) nodesInRetry2.elementAt(i);

      String clusterIP = (String) row.elementAt(0);
      String clSerialNo = (String) row.elementAt(5);

      String clIP = clusterIP.trim();
      String clsno = clSerialNo.trim();

      Object[] msgArgss = {clsno, clIP, id};
      messageWriter.writeMsg("VSExpert.redrive",msgArgss);
      System.err.println("Start an IO redrive to storage server "+clsno+" at IP address "+clIP+ " in task "+id) ;

      VSXPManagerTicketS retryTicket2 = new VSXPManagerTicketS(row,bCertExpire, messageWriter);

      retryTicket2.setRetry(true);
      retryTicket2.task = this;

            retryTaker2.issueTicket(retryTicket2);
            messageWriter.trace("VSXPManagerTask.return.ticket");
      System.out.println("Return from issuing retry2 Ticket ...");
      // Cancellation is checked on indexes 0, 5, 10 and so on while issuing.
      if (i % 5 == 0) checkAborted(retryTaker2);

    }

   // mark as done
   messageWriter.trace("VSXPManagerTask.finish.tickets");
   // Must precede the receive loop so that receiveTicket can eventually return null.
   retryTaker2.finishedIssuingTickets();

   // process returned tickets
    int z = 0;

    // Same receive-and-process loop as the earlier passes, checking the abort flag on every fifth
    // ticket starting with the first.
    while(true) {
      ticket = retryTaker2.receiveTicket();
      if (ticket == null) break;

      // check if we have been cancelled every five tickets
      if (z % 5 == 0) checkAborted(retryTaker2);
      z++;
        //check for exceptions & extract data
      processReturnedTicket( ticket);
         } // end of while
       } // end of retryCluster2
   // rescue code ends here.

      messageWriter.traceExit(this.getClass().getName() + ".processRows");
    } // end of processRows


    /**
    * process a Ticket
    */

   void  processReturnedTicket(Ticket ticket)
                                                throws Exception {

  /*
     // trace start
  */
   messageWriter.traceEntry(this.getClass().getName()+
                                ".processReturnedTicket");


   // Only VSXPManagerTicketS tickets are issued by processRows, so this cast matches everything
   // the takers return.
   VSXPManagerTicketS gTicket = (VSXPManagerTicketS) ticket;

   // A separate handle per ticket, opened inside the try block and dropped in its finally block.
   Database database = null;

   String id = schedName.trim();

   // Get tear off the request vector

   Vector row = (Vector) gTicket.getRequest();

   // Unpacks the six-slot request row: IP, user id, password, path, port and serial number.
   String ClusterIP = (String) row.elementAt(0);
   String UserID = (String) row.elementAt(1);
   String Password = (String) row.elementAt(2);
   String rPath = (String) row.elementAt(3);
   // The port slot holds an Integer, always 80 for rows built by createServerList.
   int portNumber = ((Integer)row.elementAt(4)).intValue();
   String serialNo = (String) row.elementAt(5);

   String clusterIP = ClusterIP.trim();
   String userid = UserID.trim();
   String password = Password.trim();
   String gwapiPath = rPath.trim();
   String serialnumber = serialNo.trim();

   // Read before the switch, so a successful redrive can clear the flag without affecting this
   // call's decision.
   boolean isRetry = gTicket.getRetry();

   // Captured once and compared below to pick the retry queue.
   int retrystatus = gTicket.getStatus();


       try {

        // Get Database handle

         database = APIFactory.getDatabase(false);
         // Receives the response object only when the ticket status is OK.
         rsSeascape comp = null;

         switch (gTicket.getStatus()) {

           // A ticket with any status other than OK or one of the three retry codes falls through
           // to default and is neither counted nor logged.
           case Ticket.OK:
               try {

                 // performLink must succeed before enableMachine; if it throws, the server is
                 // recorded as failed and flagged as incompatible.
                 comp = (rsSeascape) gTicket.getResponse();
                 comp.performLink();
                }
                catch (Exception e1) {

                  nodesInError.addElement(e1.toString());
                  markException(clusterIP);
                  String[] args = { clusterIP};
                  messageWriter.writeMsg("VSExpert.incompatibleServer", args);
                  VSXUtil.logException (e1,messageWriter);
                  System.out.println ("Return Ticket, PC task ID: " + taskID + " performLink failed for cluster " + clusterIP); 
                          System.out.println (e1.getMessage());
                  // This break only leaves the switch, skipping enableMachine for this server.
                  break;
                }

               // Enable or disable the machine
                VSXPManagerS csim = new VSXPManagerS(taskID,messageWriter);

                // Configuration data is extracted only when enabling; a failure in either call
                // skips the success count.
                try {

                  // Config data is extracted only when enabling the machine
                  if (enable)
                    csim.extractConfigData(comp,database);

                  // Applies the enable or disable setting plus the receiver host, port and
                  // frequency to this server.
                  csim.enableMachine(comp,row,enable,hostReceiver,hostPortNumber,frequency);
                  successfulNodes++;
                  if (isRetry){
                    System.err.println("The IO redrive to storage server "+serialnumber+" at IP address "+clusterIP+ " in task "+id+" was successful.") ;
                    Object[] msgArgs3 = {serialnumber,clusterIP, id};
                    messageWriter.writeMsg("VSExpert.redrive.success",msgArgs3);
                    // Clears the retry flag after the success message is written.
                    gTicket.setRetry(false);
                  }
              }
                  catch (Exception e) {
                    // Records the failure and flags the IP in the owner's server list, the same
                    // path taken when performLink fails.
                    nodesInError.addElement(e.toString());
                    markException(clusterIP);
                    System.out.println (e.getMessage());
                    break;
                  }
             // Ends the OK case after a successful change.
             break;

           // The three retry codes share one branch, which separates first attempts from redrives.
           case Ticket.RETRY1:
          case Ticket.RETRY2:
          case Ticket.ERNORTRY:

     if (!isRetry) {
               // status 4: no redrive allowed
               if (retrystatus == Ticket.ERNORTRY){
                  // ERNORTRY on a first attempt is final: the exception text is recorded and the
                  // server is flagged at once.
                  System.err.println("retrystatus is ERNORTRY");
                  nodesInError.addElement(gTicket.getException().toString());
                  markException(clusterIP);
                }
         else {
                  // status 2: redrive immediately, status 3: redrive after sleeping
                  if (retrystatus == Ticket.RETRY1){
                     // RETRY1 rows are redriven immediately after the first pass; RETRY2 rows wait
                     // for the sleep.
                     nodesInRetry1.addElement(row);
                    }
                  if (retrystatus == Ticket.RETRY2){
                     nodesInRetry2.addElement(row);
                   }
           // Resets the ticket's status to 0 and its response to null after the row has been
           // queued.
           gTicket.setStatus(0);
           gTicket.setResponse(null);
      }
              }
     else { // retry failed
              // A redriven ticket that fails with any retry code is final, so no third attempt is
              // queued.
              System.err.println("The IO redrive to storage server "+serialnumber+" at IP address "+clusterIP+ " in task "+id+" was unsuccessful. No more redrive attempts will be made.") ;
          Object[] msgArgs4 = {serialnumber,clusterIP, id};
          messageWriter.writeMsg("VSExpert.redrive.error",msgArgs4);
                  nodesInError.addElement(gTicket.getException().toString());
          markException(clusterIP);
          // Calls dbCommit(false) on this ticket's handle after a failed redrive.
          if (database != null)  database.dbCommit(false);

   }

    // Without this break, control would fall into the empty default label.
    break;

         default:
         } // End of Switch Statement

      }

     catch (DBException e) {

        // Database errors are logged rather than rethrown, so one failed ticket does not stop the
        // receive loop in processRows.
        if (database != null) {
           try {
             database.dbCommit(false);
           }
           catch (DBException z) {
             VSXUtil.logException(z, messageWriter);
           }
        }

     VSXUtil.logException(e, messageWriter);
     }

     catch (Exception ee) {

        if (database != null) {
           try {
             database.dbCommit(false);
           }
           catch (DBException z) {
             VSXUtil.logException(z, messageWriter);
           }
        }

         VSXUtil.logException(ee, messageWriter);

     }

     finally {
        // Runs on every path, including the break out of the OK case.
        if (database != null) database.dbDrop();
     }



     // Not reached if the finally block throws, in which case the exception goes to the caller
     // instead.
     messageWriter.traceExit(this.getClass().getName()+
                                ".processReturnedTicket");
   }

   

   /**
    * Polls the owner's abort flag; when it is set, the taker is aborted and an Exception is
    * thrown, which unwinds processRows into run's generic catch.
    */
   private void checkAborted(TicketTaker taker) throws Exception {

    /*

     // trace start

     */

    messageWriter.traceEntry(this.getClass().getName()+
                                   ".checkAborted");

      // Without a set flag, the method only writes entry and exit traces.
      if (vsxPerf.getAbortStatus()) {

        // Stops the taker's workers before the exception leaves, so no more tickets are handled.
        taker.abort();
        messageWriter.trace("StorWatch.taskCancelled");

      // Throw exception
        throw new Exception(messageWriter.format("StorWatch.taskCancelled"));
      }

    // Trace finish
      messageWriter.traceExit(this.getClass().getName()+
                              ".checkAborted");

  }


   /**
    * Builds one request row per VSCHT row for this schedule, throwing instead of returning an
    * empty list whenever any lookup step finds nothing.
    */
   private Vector createServerList(String schedName, String schedUserid, String schedType) throws Exception {

     String clusterIP = null,
            UserID = null,
            Password = null,
            port_no = null,
            serialnumber = null;

     // These Vector variables deal with VSCHT and VCLUA queries
     Vector tables = new Vector(1);

     // These vectors are reused for several queries, so each is cleared right after the query that
     // used it.
     Vector selectColumns = new Vector(5);
     Vector selectWhereColumns = new Vector(5);
     Vector whereValues = new Vector(5);


       // These Vector variables deal with VMPDX query
     Vector sn_tables = new Vector(8);

     Vector columns = new Vector(8);
     Vector clWhereColumns = new Vector(8);
     Vector clWhereValues = new Vector(8);

     Vector row = null;

     int i;

     // Replaced on every call so that messages from an earlier call do not pile up.
     errbuf = new StringBuffer(500);

     // Table vector of the VSCHT query
     Vector stables = new Vector(11);

     /////////////////////////////////////////////////////////
     // Do initial query to the VSCHT table

     stables.addElement("VSCHT");

     // Column 1 is the machine index and column 2 the cluster number, read back by position in the
     // loop below.
     selectColumns.addElement("I_SCHD_TASK");
     selectColumns.addElement("I_VSM_IDX");
     selectColumns.addElement("I_CLU_NO");


    // The three filter columns pair by position with the three trimmed schedule values added
    // below.
    selectWhereColumns.addElement("I_SCHD_TASK");
    selectWhereColumns.addElement("I_USER");
    selectWhereColumns.addElement("C_SCHD_TASK_TYPE");

     whereValues.addElement(schedName.trim());
     whereValues.addElement(schedUserid.trim());
    whereValues.addElement(schedType.trim());

     // Null is passed in the fourth argument position of every dbQuery call in this method.
     Vector rowsVSCHT = perfDB.dbQuery(stables, selectColumns, selectWhereColumns,
                              null, whereValues);

    // Cleared here because the VCLUA queries inside the loop reuse the same vectors.
    stables.removeAllElements();
     selectColumns.removeAllElements();

     selectWhereColumns.removeAllElements();
     whereValues.removeAllElements();

    // If no rows returned from VSCHT query, create exception buffer and throw exception
     if (rowsVSCHT.size() > 0) {


       // Do the initial query to the VCLUA table
        Vector perfColumns = new Vector(rowsVSCHT.size());

       // Each schedule row yields exactly one request row or throws, so the result has as many
       // rows as VSCHT returned.
       for (i=0; i<rowsVSCHT.size(); i++) {

         String schedule = (String) (((Vector) rowsVSCHT.elementAt(i)).elementAt(0));
         Integer vsm_idx = (Integer) (((Vector) rowsVSCHT.elementAt(i)).elementAt(1));
         Integer cl_idx = (Integer) (((Vector) rowsVSCHT.elementAt(i)).elementAt(2));


         tables.addElement("VCLUA");

         // Fetches the highest I_TASK_SEQ_FIRST for this machine index and cluster number, which
         // selects the VCLUA row used next.
         selectColumns.addElement("MAX(I_TASK_SEQ_FIRST)");

        selectWhereColumns.addElement("I_VSM_IDX");
        selectWhereColumns.addElement("I_CLU_NO");

         whereValues.addElement(vsm_idx);
        whereValues.addElement(cl_idx);

         // A null or empty result throws with the index values in the message, abandoning the
         // whole list.
         Vector rowsMaxFirst = perfDB.dbQuery(tables, selectColumns, selectWhereColumns,
                              null, whereValues);

         // Emptied so the follow-up VCLUA query can refill the same vectors.
         tables.removeAllElements();
         selectColumns.removeAllElements();
        selectWhereColumns.removeAllElements();
         whereValues.removeAllElements();

        // If no rows returned from MAX(I_TASK_SEQ_FIRST) query, create exception buffer and throw exception

        if (rowsMaxFirst == null || rowsMaxFirst.size() == 0) {


          errbuf.append(messageWriter.format("VSXACDataCollectionTask.recent.info",
                        new Object[] {vsm_idx, cl_idx}));

          errbuf.append(messageWriter.format("VSXPerformanceTask.coll.term", null));

         errmsg = errbuf.toString();
          messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] {errmsg});

          throw new Exception (errmsg);
        }

         // Taken from the first row and first column of the MAX query's result.
         Integer seqf = (Integer) (((Vector) rowsMaxFirst.elementAt(0)).elementAt(0));
         System.err.println("exit datacollection init");


      // do the query all over again with the task_seq value
         tables.addElement("VCLUA");

        // Column order here fixes the positions read below: IP, user id, password, port.
        selectColumns.addElement("I_CLU_IP");
        selectColumns.addElement("I_CLU_USERID64");
        selectColumns.addElement("I_CLU_PASSWORD");
        selectColumns.addElement("I_CLU_PORT_NO");

        selectWhereColumns.addElement("I_VSM_IDX");
       selectWhereColumns.addElement("I_TASK_SEQ_FIRST");
        selectWhereColumns.addElement("I_CLU_NO");

        whereValues.addElement(vsm_idx);
       whereValues.addElement(seqf);
        whereValues.addElement(cl_idx);

        // Filters on machine index, the sequence found above and cluster number; only the first
        // returned row is used.
        Vector rowsClusters = perfDB.dbQuery(tables, selectColumns,
                              selectWhereColumns, null, whereValues);

         tables.removeAllElements();
         selectColumns.removeAllElements();
        selectWhereColumns.removeAllElements();
          whereValues.removeAllElements();

        // Next do query from SN table
         if (rowsClusters.size() > 0) {

            // These values are placed into the request row below in this order.
            clusterIP = (String) (((Vector) rowsClusters.elementAt(0)).elementAt(0));
           UserID = (String) (((Vector) rowsClusters.elementAt(0)).elementAt(1));
            Password = (String) (((Vector) rowsClusters.elementAt(0)).elementAt(2));
            // The port read here is not placed in the row; slot 4 is set to 80 instead.
            port_no = (String) (((Vector) rowsClusters.elementAt(0)).elementAt(3));

           // next do query to the SN Table


         sn_tables.addElement("VMPDX");

        // Serial number lookup is by machine index only.
        columns.addElement("I_VSM_SN");

        clWhereColumns.addElement("I_VSM_IDX");

        clWhereValues.addElement(vsm_idx);

        // Results must be cleared afterwards because the same vectors serve every loop iteration.
        Vector rowsSNList = perfDB.dbQuery(sn_tables, columns,
                              clWhereColumns, null, clWhereValues);


         sn_tables.removeAllElements();
        columns.removeAllElements();
          clWhereColumns.removeAllElements();
        clWhereValues.removeAllElements();

        // Only the first serial number returned is used.
        if (rowsSNList.size() > 0) {
          serialnumber = (String) (((Vector) rowsSNList.elementAt(0)).elementAt(0));

        }
           else {
         // A missing serial number becomes an empty string rather than an error.
         serialnumber = "";
        }

            // Put the returned query into Vector ticket.request

            //Ticket structure: IP, USERID, PASSWORD, GWAPI_PATH, PORT (80), SERIAL_NUMBER

             row = new Vector(6);

             // Slot order must match what processReturnedTicket and the redrive loops read back: 0
             // IP, 1 user id, 2 password, 3 path, 4 port, 5 serial.
             row.addElement(clusterIP);
             row.addElement(UserID);
             row.addElement(Password);
             row.addElement (this.GWAPI_PATH) ;
             // Fixed port value in slot 4.
             row.addElement (new Integer (80) );
             row.addElement(serialnumber);

             // Each finished request row is added to the list that the method returns.
             perfColumns.addElement(row);

         }
        else {  // If no rows returned from Clusters query, create exception buffer and throw an exception

          // No cluster row for the latest sequence abandons the whole list with an exception
          // naming the indexes.
          errbuf.append(messageWriter.format("VSXACDataCollectionTask.session.info",
                        new Object[] {vsm_idx, cl_idx}));

          errbuf.append(messageWriter.format("VSXPerformanceTask.coll.term", null));
          errmsg = errbuf.toString();

          messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] {errmsg});
          throw new Exception(errmsg);

        }     // end of else

        } // end of cluster query vector

        // Reached only when every schedule row produced a request row.
        return perfColumns;
     }
     else    {   // If no rows returned from schedule query, create exception buffer and throw exception

      // An empty schedule query throws, so run's empty-list branch is not reached through this
      // path.
      errbuf.append(messageWriter.format("VSXACDataCollectionTask.server.list"));
      errbuf.append(messageWriter.format("VSXPerformanceTask.coll.term", null));
      errmsg = errbuf.toString();

      messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] {errmsg});
      throw new Exception(errmsg);

    }   // end of else

   }  // end of createServerList method

    /** put server status in error
        * this function will find an entry with the matching ipaddress
        * in the servers list and then update its status.
        */
   private void markException(String ipAddress) {

    int i;

    // Works on the owner's shared server list, the same list that run filled or scanned.
    String[][] cl = vsxPerf.getServerList();

    // First notify about failure
    Object msgArgs[] = {  ipAddress };
    // The server error message is written even if no list entry matches the IP.
    messageWriter.writeMsg("VSExpert.server.error",msgArgs);

   // Find the server fromlist
    for (i=0 ; i<cl.length; i++) {
      // Every entry whose IP matches exactly, untrimmed, gets column 2 set to "Y", so duplicate
      // entries are all marked.
      if (cl[i][0].equals(ipAddress)) vsxPerf.setServerListStatus(i,2,"Y");
    }
  }  // end of markException method

} // end of VSXPManagerTaskS class
