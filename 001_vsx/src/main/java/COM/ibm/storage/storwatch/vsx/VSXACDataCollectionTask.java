/*
 * Runs one scheduled collection pass against a list of storage clusters and stores what they
 * return. run() first checks the database upgrade level, makes sure the report directory exists
 * and records the task in VTSEQ. It then builds the server list from VSCHT, VCLUA and VMPDX in
 * createServerList, and processRows hands each server to a TicketTaker worker pool.
 * processReturnedTicket writes asset and capacity data for each returned ticket, or queues the
 * server for an immediate retry pass or a delayed retry pass, or records an error. The counters
 * and the three node vectors are shared by these methods, init must be called before run, and
 * cancel stops the work at the next checkAborted call.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.core.MessagesAPI;
import COM.ibm.storage.storwatch.core.PathNameAPI;
import COM.ibm.storage.storwatch.core.Schedule;
import COM.ibm.storage.storwatch.core.ScheduledTask;
import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;
import COM.ibm.storage.util.tickettaker.Ticket;
import COM.ibm.storage.util.tickettaker.TicketTaker;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import seascape.info.rsSeascape;
import seascape.info.rsVPD;

public class VSXACDataCollectionTask implements ScheduledTask {
   /**
    * Volatile so that a cancel() call on another thread is seen by the run thread when
    * checkAborted next reads the flag.
    */
   volatile boolean aborted = false;

   Schedule sched;
   /**
    * Captured when the object is built, not when run starts; the VTSEQ date and time and the
    * getSharableData call all use this same instant.
    */
   Date now = new Date();
   long startTime, stopTime;
   String schedName = "";
   Database  kona;

   /**
    * Incremented only in the first-pass receive loop of processRows, so tickets reissued in either
    * retry pass are not counted again as tried.
    */
   int processedNodes;
   int processedNodes1;
   int processedNodes2;
   /**
    * Incremented for each OK ticket whose commit succeeds, in any pass, so a server that succeeds
    * on retry is counted here once.
    */
   int successfulNodes;
   /**
    * Set in run's finally from the size of nodesInError; each returned ticket adds at most one
    * entry there.
    */
   int unsuccessfulNodes;
   int nodesWritten;

   //**** tiny sequence inserts ****
   Vector        vtseqInsertColumnList = new Vector(3);
   /**
    * Holds the column values for the VTSEQ row, in the same order as the column list above; both
    * vectors are cleared after the insert so they can be reused.
    */
   Vector        vtseqInsertColumnValueList = new Vector(3);
   /**
    * Taken from sched.getSeqNum() and may be null; the same value keys the VTSEQ row, the VTSTATM
    * summary and the data written by VSXACCommon.
    */
   Integer          taskIndex;
   /**
    * Holds error text (exception messages or toString results), not server vectors, unlike the two
    * retry vectors below.
    */
   Vector nodesInError;
   /**
    * Server request vectors that came back RETRY1 on the first pass; they are reissued at once
    * after that pass ends.
    */
   Vector nodesInRetry1;
   /**
    * Server request vectors that came back RETRY2 on the first pass; they are reissued after the
    * configured sleep.
    */
   Vector nodesInRetry2;
   private String 	THREAD_NUM = "100";
   /**
    * Stored at index 3 of every server vector built by createServerList.
    */
   private String   GWAPI_PATH = "/cgi/ibminfotransfer"; 
   
   /**
    * Milliseconds derived from sleepmins; for the default "30" this is 30 * 60 * 1000 = 1,800,000.
    */
   int RETRY_SLEEPTIME;
   int slpminint;
   String sleepmins = "";
   Date  currentDate;
   static SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy (HH:mm:ss:SSS zzz)");

   private String errmsg = "";
   /**
    * Created in init and only appended to, so a failure message from createServerList follows any
    * text already added during the same run.
    */
   private StringBuffer errbuf;
   private Locale locale;
   private MessageWriter messageWriter;
   private MessagesAPI messagesAPI;

   private static final boolean pDebug = true;
   public static final String copyright = "(c) Copyright Example Vendor 1999,2003";

   /**
    * Only raises the flag; the work stops at the next checkAborted call, which processRows makes
    * on every fifth ticket issued or received.
    */
   public void cancel() {
      aborted = true;
   }


   /**
    * Writes one VTSTATM row with the task index and the tried, succeeded and failed counts, then
    * commits. run calls it in its finally block after unsuccessfulNodes has been set, so the
    * counts are final.
    */
   public void updateTaskSummary() throws DBException {

      Vector	columnNames = new Vector(4);
      Vector	columnValues = new Vector(4);

      columnNames.addElement("I_SCHH_TASK_SEQ");
      columnNames.addElement("Q_MACH_TRIED");
      columnNames.addElement("Q_MACH_SUCCEEDED");
      columnNames.addElement("Q_MACH_FAILED");

      columnValues.addElement(taskIndex);
      columnValues.addElement(new Integer(processedNodes));
      columnValues.addElement(new Integer(successfulNodes));
      columnValues.addElement(new Integer(unsuccessfulNodes));

      // If taskIndex is null, the summary row is inserted with a null sequence value.
      kona.dbInsert("VTSTATM", columnNames, columnValues);
      columnNames.removeAllElements();	 // remove vectors for reuse
      columnValues.removeAllElements();	 // remove vectors for reuse
      kona.dbCommit(true);
   }

    /**
     * Must run before run(), which uses sched for its id and sequence number and uses
     * messageWriter for every message.
     */
    public void init(Schedule sched) {
       this.sched = sched;
       locale = APIFactory.getInstalledLocale();
       messagesAPI = (MessagesAPI) APIFactory.getAPI("MessagesAPI");
       // Messages are written with the "VSXA" prefix from the VSXMessages bundle and are bound to
       // this schedule.
       messageWriter = messagesAPI.createMessageWriter(locale,
                "VSXA", "COM.ibm.storage.storwatch.vsx.resources.VSXMessages", sched);
       errbuf = new StringBuffer(500);

    }
 
    /**
     * The outer finally below runs on every exit from the try, including the early return after a
     * SecurityException and the normal return after processRows.
     */
    public void run() {
       Object[] msgsa = new Object[]{sched.getId()};

       messageWriter.writeMsg("VSXACDataCollectionTask.started", msgsa);
        
      // ********************************************
      //           put the task info into 
      //      VTSEQ  =  VSX task control table
      // ********************************************

//Checks to ensure the tables are at upgrade level before attempting to perform any DB actions
      if (VsxApplication.isDBUpgraded()) {

         try {

             String homepath = ((PathNameAPI)APIFactory.getAPI("PathNameAPI")).getHomePath();
             String reportdir = "cluster.stats";
			 
			 // Builds <home>/Apps/Vsx/output/report using the platform separator.
			 String vsxlogpath = 
                   new StringBuffer(String.valueOf(homepath))
                   .append(File.separator)
                   .append("Apps")
                   .append(File.separator)
                   .append("Vsx")
                   .append(File.separator)
                   .append("output")
                   .append(File.separator)
                   .append("report")
                   .toString();
			 
             File f = new File(vsxlogpath);
               
             try {
                  // reportpath appends "cluster.stats" and is used only in the console messages
                  // below; the directory that mkdirs creates is vsxlogpath.
                  String reportpath = 
                     new StringBuffer(String.valueOf(vsxlogpath)) 
                     .append(File.separator)
                     .append(reportdir)
                     .toString();
                  
                  // mkdirs creates the directory and any missing parents; it returns false when
                  // nothing was created, and that case is reported as already existing.
                  if (f.mkdirs()) {
                     System.err.println(
                        new StringBuffer(String.valueOf(reportpath))
                        .append(" was created successfully")
                        .toString());
                  } 
                  else {
                     System.err.println(
                        new StringBuffer(String.valueOf(reportpath))
                        .append(" already exists")
                        .toString());
                  }

               } catch (SecurityException se) {
                  VSXUtil.logException(se, messageWriter);
                  // Returning here still runs the outer finally, but kona is still null, so no
                  // summary is written; only the finished message is written and the vectors are
                  // cleared.
                  return;
               }


	         // This connection is shared by createServerList, the capacity history update and the
	         // summary, and it is dropped in the finally block.
	         kona = APIFactory.getDatabase(false);

    	      taskIndex = sched.getSeqNum();
			  
        	  // With no sequence number, no VTSEQ row is written, but the commit below and the
        	  // rest of the collection still run.
        	  if (taskIndex != null) 	// avoid sequence failure exception
        	  {
		         vtseqInsertColumnList.addElement("I_TASK_SEQ_IDX");
		         vtseqInsertColumnList.addElement("D_TASK_DATE");
		         vtseqInsertColumnList.addElement("T_TASK_TIME");

		         vtseqInsertColumnValueList.addElement(new Integer(taskIndex.intValue()));
		         vtseqInsertColumnValueList.addElement(new java.sql.Date(now.getTime()));
		         vtseqInsertColumnValueList.addElement(new Time(now.getTime()));
        
			     kona.dbInsert("VTSEQ", vtseqInsertColumnList, vtseqInsertColumnValueList);
		         vtseqInsertColumnList.removeAllElements();	 // remove vectors for reuse
		         vtseqInsertColumnValueList.removeAllElements();
	          }

	         // Commits the VTSEQ row before the long collection starts, so it stays in place when
	         // a later step calls dbCommit(false).
	         kona.dbCommit(true);
             Vector serverList = createServerList(sched.getId(), sched.getCreator(), sched.getType());
             if (serverList.size() != 0) {
                // The vectors must exist before processRows, because processReturnedTicket adds to
                // them while tickets come back.
                nodesInError = new Vector();
                nodesInRetry1 = new Vector();
                nodesInRetry2 = new Vector();
                processRows(serverList);
                kona.dbCommit(true);
                return;
             } else {
                errbuf.append(messageWriter.format("VSXACDataCollectionTask.server.list")); 
                errbuf.append(messageWriter.format("VSXACDataCollectionTask.error.collterm", null));
                errmsg = errbuf.toString();
             }
         }  
         catch (DBException ex1) {
            // dbCommit(false) is called on a DBException before logging; a failure inside that
            // call is logged separately, so the original exception is still logged afterwards.
            if (kona != null) {
               try {
                  kona.dbCommit(false);
               }
               catch(DBException ex2) {
                  // log exception
                  VSXUtil.logException(ex2, messageWriter);
               }
            }
            VSXUtil.logException(ex1, messageWriter);
      	}
      	catch(Exception ex4) {
        	// log exception
			VSXUtil.logException(ex4, messageWriter);
      	}
      	finally {
         	if (kona != null) {
               	// When collection failed before the vectors were created, the failure count is 0.
               	unsuccessfulNodes = nodesInError != null ? nodesInError.size() : 0;

	            // update the cluster capacity history
            	try {
                    // Runs after all passes so that the cluster capacity history reflects this
                    // run's writes; a DBException here leads to dbCommit(false) on the shared
                    // connection and is not logged.
                    VSXCapHistKp capHistKp = new VSXCapHistKp(messageWriter);
                    capHistKp.updateCapHistKp(kona);
               	} catch (DBException ex) {
                  	try {
                    	kona.dbCommit(false);
                  	}
                  	catch (DBException ex1a) {
                     	VSXUtil.logException(ex1a, messageWriter);
                  	}
               	}

	            // record the task summary
               	try {
                  	updateTaskSummary();
               	} catch (DBException dbe) {
                  	VSXUtil.logException(dbe, messageWriter);
               	}

	            System.err.println(new StringBuffer("Total number of nodes process: ").append(processedNodes).toString());
	            System.err.println(new StringBuffer("Total number of nodes successfully process: ").append(successfulNodes).toString());
	            System.err.println(new StringBuffer("Total number of nodes unsuccessfully process: ").append(unsuccessfulNodes).toString());
	            kona.dbDrop();
         	}

        	messageWriter.writeMsg("VSXACDataCollectionTask.finished", msgsa);
        	
            // Emptied and nulled so that a later run on this object starts with fresh vectors
            // created in run.
            if (nodesInError != null) {
                nodesInError.removeAllElements();
                nodesInError = null;
            }
            if (nodesInRetry1 != null) {
                nodesInRetry1.removeAllElements();
                nodesInRetry1 = null;
            }
            if (nodesInRetry2 != null) {
                nodesInRetry2.removeAllElements();
                nodesInRetry2 = null;
            }
         }
      }
//Otherwise the tables are not at upgrade level, so do not perform any actions
      else {
         System.err.println("Critical error unable to process, DB tables are not upgrade level");
         messageWriter.writeMsg("VSXDBUpgrade.DBTablesNotUpgraded");
      }
    }

    //
    // Process Rows
    //
    void processRows(Vector serverList) throws Exception {
       // Drives up to three passes: a first pass over every server, an immediate pass over the
       // RETRY1 servers and a delayed pass over the RETRY2 servers. Each pass issues its tickets,
       // calls finishedIssuingTickets, then drains replies through processReturnedTicket. The
       // retry queues are filled only while first-pass tickets are processed, so each server is
       // retried at most once.
       String methodName = new StringBuffer(String.valueOf(this.getClass().getName())).append(".processRows").toString();
       messageWriter.traceEntry(methodName);
       if (serverList == null) {
               return;
       }
         if (serverList.size() == 0) {
            return;
         }
       // The worker count is capped at this value; for example, 250 servers get 100 workers and 7
       // servers get 7.
       int numTickets0 =  100;
       // This name is used only in the trace call; the TicketTaker itself is named with a trailing
       // colon.
       String ticketTakerName0 = new StringBuffer(String.valueOf(sched.getId().trim())).append(".Data-Collection").toString();
       String schedid = sched.getId().trim();

       // The delay in minutes comes from the vsx.retryminutes property and defaults to "30"; it is
       // parsed only when a delayed pass is needed, and a non-numeric value makes Integer.parseInt
       // throw out of processRows.
       if (StorWatchServlet.getProperty("vsx.retryminutes") == null) {
          sleepmins = "30";
       } else {
          sleepmins = StorWatchServlet.getProperty("vsx.retryminutes");
       }

       messageWriter.trace("VSXPManagerTask.createTickettaker", new Object[] {ticketTakerName0, new Integer(numTickets0)});

       int iarrayn = 0;

       TicketTaker tt = new TicketTaker(
            new StringBuffer(String.valueOf(schedid)).append(".Data-Collection:").toString(),
            VSXACDataCollectionThread.class,
            serverList.size() > numTickets0 ? numTickets0 : serverList.size());

       // 
       // Initial pass at command execution
       //
       for(iarrayn = 0; iarrayn < serverList.size(); iarrayn++) {
          Vector server = (Vector)serverList.elementAt(iarrayn);

          VSXACDataCollectionTicket ticket = new VSXACDataCollectionTicket(server, messageWriter);
          ticket.setRetry(false);
          // Gives the worker ticket a reference back to this task object.
          ticket.task = this;

          messageWriter.trace("VSXPManagerTask.issue.ticket");
          tt.issueTicket(ticket);
          messageWriter.trace("VSXPManagerTask.return.ticket");
          // Checks for cancellation on indices 0, 5, 10 and so on, which limits the number of flag
          // checks while a cancel still takes effect soon.
          if (iarrayn % 5 == 0) {
             checkAborted(tt);
          }
       }
       messageWriter.trace("VSXPManagerTask.finish.tickets");
       // Marks the end of issuing; the receive loop below then runs until receiveTicket returns
       // null.
       tt.finishedIssuingTickets();

       iarrayn = 0;
       //
       // Process the reply tickets that came in
       //
       for(Ticket ticket = tt.receiveTicket(); ticket != null; ticket = tt.receiveTicket()) {
          if (iarrayn % 5 == 0) {
             checkAborted(tt);
          }
          iarrayn++;
          // Only first-pass replies are counted as tried; the retry loops below do not touch
          // processedNodes.
          processedNodes++;
          processReturnedTicket(ticket);
       }

  

       if (nodesInRetry1 != null && nodesInRetry1.size() != 0) {
       System.err.println("ACTask:  Redrive IMMEDIATELY!");

       String ticketTakerName1 = new StringBuffer(String.valueOf(sched.getId().trim())).append("01.Data-Collection").toString();
       messageWriter.trace("VSXPManagerTask.createTickettaker", new Object[]{ticketTakerName1, new Integer(numTickets0)});

       // Each pass uses a new TicketTaker with its own name suffix ("01" here, "02" for the
       // delayed pass), sized to its own queue under the same cap.
       tt = new TicketTaker(
            new StringBuffer(String.valueOf(schedid)).append("01.Data-Collection:").toString(),
            VSXACDataCollectionThread.class,
            nodesInRetry1.size() > numTickets0 ? numTickets0 : nodesInRetry1.size());

          //
          // Immediate retry pass
          //
          for(iarrayn = 0; iarrayn < nodesInRetry1.size(); iarrayn++) {
          Vector server = (Vector)nodesInRetry1.elementAt(iarrayn);
          String ip = (String)server.elementAt(0);
          // The server vector layout from createServerList puts the IP address at index 0 and the
          // serial number at index 5.
          String serialNumber = (String)server.elementAt(5);
          Object[] msgsa = new Object[]{serialNumber.trim(), ip.trim(), schedid};

          messageWriter.writeMsg("VSExpert.redrive", msgsa);
          System.err.println(
             new StringBuffer("Start an IO redrive to storage server ")
             .append(serialNumber.trim())
             .append(" at IP address ")
             .append(ip.trim())
             .append(" in task ")
             .append(schedid)
             .toString());

          VSXACDataCollectionTicket ticket = new VSXACDataCollectionTicket(server, messageWriter);
          // Retry tickets carry the retry flag, so a second failure goes straight to nodesInError
          // in processReturnedTicket instead of being queued again.
          ticket.setRetry(true);
          ticket.task = this;

          messageWriter.trace("VSXPManagerTask.issue.ticket");
          System.out.println("Issuing a Ticket ...");
          tt.issueTicket(ticket);
          messageWriter.trace("VSXPManagerTask.return.ticket");
          System.out.println("Return from issuing retry1 Ticket ...");
          if (iarrayn % 5 == 0) {
             checkAborted(tt);
          }
          }

          messageWriter.trace("VSXPManagerTask.finish.tickets");
          tt.finishedIssuingTickets();

          iarrayn = 0;
          //
          // Process the reply tickets that came in
          //
          for (Ticket ticket = tt.receiveTicket(); ticket != null;
             ticket = tt.receiveTicket()) {
             if (iarrayn % 5 == 0) {
                checkAborted(tt);
             }
             iarrayn++;
             processReturnedTicket(ticket);
          }
       }
       if (nodesInRetry2 != null && nodesInRetry2.size() != 0) {
          // The task thread blocks for the whole delay; a cancel raised during the sleep is acted
          // on at the first checkAborted after it, at index 0 of the issue loop.
          slpminint = Integer.parseInt(sleepmins);
          System.err.println(new StringBuffer("Redrive IO in A/C data collection task in ").append(sleepmins).append(" minutes.").toString());
          RETRY_SLEEPTIME = slpminint * 60 * 1000;

          Thread.sleep(RETRY_SLEEPTIME);  // AC Hard retry set by preference

          String ticketTakerName2 = new StringBuffer(String.valueOf(sched.getId().trim())).append("02.Data-Collection").toString();
          messageWriter.trace("VSXPManagerTask.createTickettaker", new Object[]{ticketTakerName2, new Integer(numTickets0)});

          tt = new TicketTaker(
               new StringBuffer(String.valueOf(schedid)).append("02").append(".Data-Collection:").toString(),
               VSXACDataCollectionThread.class,
               nodesInRetry2.size() > numTickets0 ? numTickets0 : nodesInRetry2.size());

          //
          // Delayed retry pass
          //
          for(iarrayn = 0; iarrayn < nodesInRetry2.size(); iarrayn++) {
             Vector server = (Vector)nodesInRetry2.elementAt(iarrayn);
             String ip = (String)server.elementAt(0);
             String serialNumber = (String)server.elementAt(5);
             Object[] msgsaa = new Object[]{serialNumber.trim(), ip.trim(), schedid};

             messageWriter.writeMsg("VSExpert.redrive", msgsaa);
             System.err.println(new StringBuffer("Starting retry of A/C Data Collection for storage server ")
                .append(serialNumber.trim())
                .append(" at IP address ")
                .append(ip.trim())
                .append(" for task ")
                .append(schedid)
                .toString());

             VSXACDataCollectionTicket ticket = new VSXACDataCollectionTicket(server, messageWriter);
             ticket.setRetry(true);
             ticket.task = this;

             tt.issueTicket(ticket);
             messageWriter.trace("VSXPManagerTask.return.ticket");
             System.err.println ("Return from issuing retry2 Ticket ...");
             if (iarrayn % 5 == 0) {
                checkAborted(tt);
             }
          }
          messageWriter.trace("VSXPManagerTask.finish.tickets");
          tt.finishedIssuingTickets();

          iarrayn = 0;
          //
          // Process the reply tickets that came in
          //
          for (Ticket ticket = tt.receiveTicket(); ticket != null;
            ticket = tt.receiveTicket()) {
            if (iarrayn % 5 == 0) {
               checkAborted(tt);
            }
            iarrayn++;
            processReturnedTicket(ticket);
         }
      }

       messageWriter.traceExit(new StringBuffer(String.valueOf(this.getClass().getName())).append(".processRows").toString());
    }

    //
    // Process Returned Ticket
    //

    void processReturnedTicket(Ticket ticket) throws Exception {
    // Handles one finished ticket. An OK ticket is linked, its asset and capacity data are
    // extracted and written through its own connection, and successfulNodes is incremented. A
    // failed first-pass ticket is queued by status, and a failed retry ticket is recorded as a
    // final error.
    String methodName = new StringBuffer(String.valueOf(this.getClass().getName())).append(".processReturnedTicket").toString();
    messageWriter.traceEntry(methodName);
    VSXACDataCollectionTicket vsxTicket = (VSXACDataCollectionTicket) ticket;
    String ticketTakerName = sched.getId().trim();

    // The request is the server vector from createServerList: 0 IP, 1 userid64, 2 password, 3
    // GWAPI path, 4 Integer port, 5 serial number, so each element must be non-null for the trim
    // calls.
    Vector info = (Vector) vsxTicket.getRequest();
    String ip = (String)info.elementAt(0);
    String userid64 = (String)info.elementAt(1);
    String password = (String)info.elementAt(2);
    String gwapiPath = (String)info.elementAt(3);
    String ip00 = ip.trim();
    String userid = userid64.trim();
    String pwd = password.trim();
    String gwapiPathStr = gwapiPath.trim();
    int portno = ((Integer)info.elementAt(4)).intValue();
    String serialNumber = ((String)info.elementAt(5)).trim();
    // The retry flag tells a first-pass ticket from a retry ticket and decides whether a failure
    // is queued or made final.
    boolean retry = vsxTicket.getRetry();
    int retryStatus = vsxTicket.getStatus();


    switch (vsxTicket.getStatus()) {
      // finished
      case Ticket.OK:
        // This local variable hides the kona field, so each OK ticket writes and commits on its
        // own connection, which the finally below drops.
        Database kona = null;

       try {
        // connect to the database
        kona = APIFactory.getDatabase(false);
        rsSeascape seascape = null;
        try {
        	// A response that cannot be cast or linked is reported as an incompatible server; the
        	// break leaves the switch, but the enclosing finally still drops the connection, and
        	// the node is not counted as successful.
        	seascape = (rsSeascape)vsxTicket.getResponse();
        	seascape.performLink();
        } catch (Exception ex) { 
        	messageWriter.writeMsg("VSExpert.incompatibleServer", new Object[] { ip00 });
			VSXUtil.logException(ex, messageWriter);
      		nodesInError.addElement(ex.getMessage());
			System.out.println("Return Ticket in ACDataCollection, "+ " performLink failed for cluster "+ip00);
			System.out.println(ex.getMessage());
		  	break;
        }
        

  		rsVPD vpdDOClass = seascape.vpd();

        VSXAssetInfoData assetInfoDDO = new VSXAssetInfoData(messageWriter);
    	assetInfoDDO.extractAssetData(seascape);

    	VSXCapacityInfoData capacityInfoDDO = new VSXCapacityInfoData(messageWriter);
    	capacityInfoDDO.extractCapacityData(seascape);

    	VSXACCommon acCommonDCO = new VSXACCommon(messageWriter);
    	// The session info ties the extracted data to this task index and run time; the writes
    	// below depend on it.
    	Vector sessionInfo = acCommonDCO.getSharableData(kona, vpdDOClass, taskIndex, now, assetInfoDDO);

    	// Only if sessionInfo was retrieved do we continue writing data
    	if ( sessionInfo.size() > 0 ) {
    		VSXAssetUpdateDB assetUpdateDBDAO = new VSXAssetUpdateDB(messageWriter);
    		assetUpdateDBDAO.updateAsset(assetInfoDDO, kona, sessionInfo, acCommonDCO.getSharkTimeZone(), acCommonDCO.getSharkSilvertipLevel());

    		VSXCapacityUpdateDB capacityUpdateDBDAO = new VSXCapacityUpdateDB(messageWriter);
    		capacityUpdateDBDAO.updateCapacity(capacityInfoDDO, kona, sessionInfo);
    	}

        kona.dbCommit(true);
        successfulNodes++;
        // On a retry ticket, a success also writes the redrive success message and clears the
        // ticket's retry flag.
        if (retry) {
        System.err.println(
           new StringBuffer("The IO redrive")
           .append(" to storage server ")
           .append(serialNumber)
           .append(" at IP address ")
           .append(ip00)
           .append(" in task ")
           .append(ticketTakerName)
           .append(" was successful.").toString());
        Object[] msgsaa = new Object[] {serialNumber.trim(), ip00.trim(), ticketTakerName};
        messageWriter.writeMsg("VSExpert.redrive.success", msgsaa);
        vsxTicket.setRetry(false);
        }
       } catch(DBException ex1) {
          // A database failure during the write calls dbCommit(false) on this ticket's connection,
          // logs the exception and records it as a node error.
          if (kona != null) {
            try {
            kona.dbCommit(false);
            } catch (DBException ex1a) {
              VSXUtil.logException(ex1a, messageWriter);
            }
          }
          VSXUtil.logException(ex1, messageWriter);
      	  nodesInError.addElement(ex1.getMessage());
       } catch(Exception ex2) {
      		kona.dbCommit(false);
      		nodesInError.addElement(ex2.getMessage());
            VSXUtil.logException(ex2, messageWriter);	
       } 
       finally {
          if (kona != null) {
            kona.dbDrop();
      	  }
	   }
	  	break;

    // failed
    case Ticket.RETRY1:
    case Ticket.RETRY2:
    case Ticket.ERNORTRY:
      // On the first pass the status picks the outcome: ERNORTRY is a final error, RETRY1 queues
      // the request for the immediate pass and RETRY2 queues it for the delayed pass.
      if (!retry) {
	
	// 4: error, no retry
	if (retryStatus == Ticket.ERNORTRY){
	  System.err.println("ACTask:  retrystatus is ERNORTRY");
          nodesInError.addElement(vsxTicket.getException().toString());
	  break;
      }

        // 2: retry immediately
        if (retryStatus == Ticket.RETRY1) {
	   // The request vector itself is queued, not the ticket; the retry pass builds a new ticket
	   // from it.
	   nodesInRetry1.addElement(info);
        }
        // 3: retry after a delay
        if (retryStatus == Ticket.RETRY2) {
           nodesInRetry2.addElement(info);
        }

        // The status and response of the first-pass ticket are cleared once its request has been
        // queued.
        vsxTicket.setStatus(0);
        vsxTicket.setResponse(null);
        } else {
          // A retry ticket that fails again gets no further pass; it writes the redrive error and
          // server error messages and adds one error entry.
          System.err.println(
            new StringBuffer("The IO redrive")
            .append(" to storage server ")
            .append(serialNumber)
            .append(" at IP address ")
            .append(ip00)
            .append(" in task ")
            .append(ticketTakerName)
            .append(" was unsuccessful. ")
            .append("No more redrive attempts will be made.").toString());
          Object[] msgsaa = new Object[] {serialNumber.trim(), ip00.trim(), ticketTakerName};
          messageWriter.writeMsg("VSExpert.redrive.error", msgsaa);

          nodesInError.addElement(vsxTicket.getException().toString());
          msgsaa = new Object[] {ip00.trim()};
          messageWriter.writeMsg("VSExpert.server.error", msgsaa);
      }
      break;

    // Any other status is ignored and counted neither as a success nor as an error.
    default:
      break;
    }
    messageWriter.traceExit(new StringBuffer(String.valueOf(this.getClass().getName())).append(".processReturnedTicket").toString());
    }


	/**
	 * When cancel() has set the flag, it aborts the given TicketTaker and throws an exception
	 * carrying the formatted cancellation message. That exception unwinds processRows into run's
	 * general catch, and run's finally still writes the summary.
	 */
	private void checkAborted(TicketTaker tt) throws Exception {
       String methodName = new StringBuffer(String.valueOf(this.getClass().getName())).append(".checkAborted").toString();
       messageWriter.traceEntry(methodName);

	   if(aborted) {
	      tt.abort();
	      messageWriter.trace("StorWatch.taskCancelled");
	      throw new Exception(messageWriter.format("StorWatch.taskCancelled"));
	   }

       messageWriter.traceExit(new StringBuffer(String.valueOf(this.getClass().getName())).append(".checkAborted").toString());
	  }

	// This method retrieves the cluster session info for all of the clusters that were registered in the task that is currently running
	private Vector createServerList( String schedTask, String stgMgr, String schedType) throws Exception {

	  	// local variables
		Integer vsmIdx = null;
		Integer cluNo = null;
		String ip = null;
		String userid64 = null;
		String password = null;
		String portno = null;
		String vsmsn = null;

	  	// The column and where vectors are reused across queries and cleared after each dbQuery,
	  	// so each query starts from empty lists.
	  	Vector            tableList      = new Vector(1);
	  	Vector            schedTaskColumnList  = new Vector(5);
	  	Vector            schedTaskWhereColumnList  = new Vector(5);
	  	Vector            schedTaskWhereColumnValueList = new Vector(5);

	  	Vector            clusterAtbColumnList  = new Vector(8);
	  	Vector            clusterAtbWhereColumnList  = new Vector(8);
	  	Vector            clusterAtbWhereColumnValueList = new Vector(8);

	  	Vector            maxTaskSeqColumnList  = null;
	  	Vector            maxTaskSeqWhereColumnList  = null;
	  	Vector            maxTaskSeqWhereColumnValueList = null;

	  	Vector            clusterColumnList  = new Vector(11);
	  	Vector            clusterWhereColumnList  = new Vector(11);
	  	Vector            clusterWhereColumnValueList = new Vector(11);

		Vector            schedTaskRows = null;
		Vector			  maxTaskSeqRows = null;
		Vector			  clusterAtbRows = null;
		Vector            clusterRows = null;
        Vector serverList = null;
        // start with the clusters registered for this task in VSCHT

	  	tableList.addElement("VSCHT");
	  	schedTaskColumnList.addElement("I_SCHD_TASK");
	  	schedTaskColumnList.addElement("I_VSM_IDX");
	  	schedTaskColumnList.addElement("I_CLU_NO");

	  	schedTaskWhereColumnList.addElement("I_SCHD_TASK");
	  	schedTaskWhereColumnList.addElement("I_USER");
	  	schedTaskWhereColumnList.addElement("C_SCHD_TASK_TYPE");

	  	// Each argument is trimmed before matching, so a null id, creator or type would throw
	  	// here.
	  	schedTaskWhereColumnValueList.addElement(schedTask.trim());
	  	schedTaskWhereColumnValueList.addElement(stgMgr.trim());
	  	schedTaskWhereColumnValueList.addElement(schedType.trim());

	  	schedTaskRows = kona.dbQuery(tableList, schedTaskColumnList, schedTaskWhereColumnList, null, schedTaskWhereColumnValueList);
	  	tableList.removeAllElements();
	  	schedTaskColumnList.removeAllElements();
	  	schedTaskWhereColumnList.removeAllElements();
	  	schedTaskWhereColumnValueList.removeAllElements();

	  	if ( schedTaskRows.size() > 0 ) 
	  	{
         serverList = new Vector(schedTaskRows.size());
	  	// The index is advanced only after a server vector is added; every other path throws, so
	  	// the loop cannot repeat a row.
	  	int schedTaskList = 0;
	  	while ( schedTaskList < schedTaskRows.size() ) 
	  	{
			String schedTaskId = (String)((Vector)schedTaskRows.elementAt(schedTaskList)).elementAt(0);
			vsmIdx = (Integer)((Vector)schedTaskRows.elementAt(schedTaskList)).elementAt(1);
			cluNo = (Integer)((Vector)schedTaskRows.elementAt(schedTaskList)).elementAt(2);

			// First get the max I_TASK_SEQ_FIRST, the most recent entry for the cluster
			tableList.addElement("VCLUA");
			// Takes the highest I_TASK_SEQ_FIRST for the cluster, which the query below uses to
			// pick that cluster's most recent VCLUA row.
			clusterColumnList.addElement("MAX(I_TASK_SEQ_FIRST)");      

			clusterWhereColumnList.addElement("I_VSM_IDX");
			clusterWhereColumnList.addElement("I_CLU_NO");

			clusterWhereColumnValueList.addElement(vsmIdx);
			clusterWhereColumnValueList.addElement(cluNo);

			maxTaskSeqRows = kona.dbQuery(tableList, clusterColumnList , clusterWhereColumnList, null, clusterWhereColumnValueList);
			tableList.removeAllElements();
			clusterColumnList.removeAllElements();	
			clusterWhereColumnList.removeAllElements();			
			clusterWhereColumnValueList.removeAllElements();	
			Integer maxTaskSeq = null;
			
			// Without a most recent entry for the cluster the collection is stopped with an error
			if ( maxTaskSeqRows!= null && maxTaskSeqRows.size()!=0){
						maxTaskSeq = (Integer)(((Vector)maxTaskSeqRows.elementAt(0)).elementAt(0));
			}	
			else {
					// The message names the VSM index and cluster number; the same errbuf text is
					// traced and becomes the exception message.
					errbuf.append(messageWriter.format("VSXACDataCollectionTask.recent.info", new Object[] { vsmIdx ,cluNo})); 
					errbuf.append(messageWriter.format("VSXACDataCollectionTask.error.collterm", null));
					errmsg = errbuf.toString();
					messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] { errmsg});
					throw new Exception(errmsg);
			}			

	
			tableList.addElement("VCLUA");
			clusterColumnList.addElement("I_CLU_IP");
			clusterColumnList.addElement("I_CLU_USERID64");
			clusterColumnList.addElement("I_CLU_PASSWORD");
			clusterColumnList.addElement("I_CLU_PORT_NO");

			clusterWhereColumnList.addElement("I_VSM_IDX");
			clusterWhereColumnList.addElement("I_TASK_SEQ_FIRST");
			clusterWhereColumnList.addElement("I_CLU_NO");

			clusterWhereColumnValueList.addElement(vsmIdx);
			clusterWhereColumnValueList.addElement(maxTaskSeq);
			clusterWhereColumnValueList.addElement(cluNo);

			clusterRows = kona.dbQuery(tableList, clusterColumnList , clusterWhereColumnList, null, clusterWhereColumnValueList);
			tableList.removeAllElements();
			clusterColumnList.removeAllElements();	
			clusterWhereColumnList.removeAllElements();			
			clusterWhereColumnValueList.removeAllElements();	    	

			if ( clusterRows.size() > 0 ) 
			{
				ip = (String)((Vector)clusterRows.elementAt(0)).elementAt(0);
				userid64 = (String)((Vector)clusterRows.elementAt(0)).elementAt(1);
				password = (String)((Vector)clusterRows.elementAt(0)).elementAt(2);
				// The port read from VCLUA is not copied into the server vector; index 4 is filled
				// with a fixed Integer 80 below.
				portno = (String)((Vector)clusterRows.elementAt(0)).elementAt(3);

				// get the serial number by vsmIdx
				tableList.addElement("VMPDX");
				clusterAtbColumnList.addElement("I_VSM_SN");
				clusterAtbWhereColumnList.addElement("I_VSM_IDX");
				clusterAtbWhereColumnValueList.addElement(vsmIdx);
				clusterAtbRows = kona.dbQuery(tableList, clusterAtbColumnList , clusterAtbWhereColumnList, null, clusterAtbWhereColumnValueList);
				tableList.removeAllElements();
				clusterAtbColumnList.removeAllElements();	
				clusterAtbWhereColumnList.removeAllElements();			
				clusterAtbWhereColumnValueList.removeAllElements();	    	

				if ( clusterAtbRows.size() > 0 ) 
				{
					vsmsn = (String)((Vector)clusterAtbRows.elementAt(0)).elementAt(0);
				}
				else 
				{
					// A VSM index with no VMPDX row gets an empty serial number, so the later trim
					// calls in processRows still succeed.
					vsmsn = "";
				}
				
				//build into the server info vector
				Vector server = new Vector(6);
				server.addElement(ip);
				server.addElement(userid64);
				server.addElement(password);
				server.addElement(GWAPI_PATH);
				
				server.addElement(new Integer(80));
				server.addElement(vsmsn);
				serverList.addElement(server);
				schedTaskList++;
			} 
			else  
			{
			
				errbuf.append(messageWriter.format("VSXACDataCollectionTask.session.info", new Object[] { vsmIdx ,cluNo})); 
		  		errbuf.append(messageWriter.format("VSXACDataCollectionTask.error.collterm", null));
		  		errmsg = errbuf.toString();
		        messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] { errmsg});
        		throw new Exception(errmsg);
			}
	  	} 
	  	}
	  	else 
	  	{
	  		// With no VSCHT rows for this task, the method throws with the server-list message
	  		// instead of returning an empty vector.
	  		errbuf.append(messageWriter.format("VSXACDataCollectionTask.server.list")); 
	  		errbuf.append(messageWriter.format("VSXACDataCollectionTask.error.collterm", null));
	  		errmsg = errbuf.toString();
	        messageWriter.trace("VSXACDataCollectionTask.error.buffer", new Object[] { errmsg});
       		throw new Exception(errmsg);
	  	}
	  	return serverList;
	}

    /**
     *  Loads the properties file named by the first argument and creates a task.
     */
    public static void main (String a[]) {

      // Reads the file name from the first argument; calling with no arguments throws before the
      // try block.
      String inputFileName = a[0];
      Properties prop = new Properties();
      // If the properties file cannot be opened or loaded, the exception text is printed and main
      // returns without creating a task.
      try (FileInputStream propInFile = new FileInputStream(inputFileName)) {
         prop.load( propInFile );
         propInFile.close();
         System.out.println ("Closed properties file successfully");
      }catch( Exception e ) {
        System.out.println(e.toString());
        return;
      }
      System.out.println ("Calling new VSXACDataCollectionTask()");
      // The task is only constructed here; init and run are not called from main.
      VSXACDataCollectionTask dc = new VSXACDataCollectionTask();
      System.out.println ("Return from calling new VSXACDataCollectionTask()");
      System.out.println ("Starting a thread");
      System.out.println ("Return from starting a thread");
      try {
          System.out.println ("...finished");
      } catch (Exception e) {
      }
    }
}
