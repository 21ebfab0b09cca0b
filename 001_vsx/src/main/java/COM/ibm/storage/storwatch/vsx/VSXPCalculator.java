/*
 * Turns two successive performance snapshots of one storage server cluster into per-interval
 * figures and stores them as rows of the VPCCH (per volume) and VPCRK (per array) tables. All work
 * happens inside the constructor, which runs writeObj once and then closes the two prepared
 * inserts and drops the database handle, whatever the outcome. writeObj reads the previous
 * snapshot from a serialized .stats file named after the cluster, checks that both snapshots
 * describe the same machine and cluster and lie less than 7200 seconds apart, and loads lookup
 * tables from VPCFG and VPVOL. It then runs extractCalculateCache before extractCalculateRank,
 * because the rank step sums the cache-to-disk counts of the cache rows just inserted under the
 * same PC_INDEX. Last, it saves the new snapshot as the next baseline unless save was cleared, and
 * marks the server entry on failure.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.IndexGenerationAPI;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.core.PathNameAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import seascape.info.rsCacheStats;
import seascape.info.rsInfoVector;
import seascape.info.rsPerfStats;
import seascape.info.rsRankStats;
import seascape.info.rsReadWrite;
import seascape.info.rsStatsConfig;

/**
 * writeObj is private and called only from the constructor, so each instance processes exactly one
 * received object; the instance fields carry values between writeObj, the two extract methods and
 * the lookup helpers.
 */
public class VSXPCalculator 
{
  /** copyright string */
  private static final String copyright = "(c) Copyright IBM Corporation 1999, 2000";

  /**
   * Upper end of the signed 32-bit range; wrapUpCalculation uses MAX_SIGNED_INT + 1 (2147483648)
   * to rebuild a delta across a 32-bit counter wrap, and rejects results above this value.
   */
  static final private long MAX_SIGNED_INT             = 2147483647L;
  /**
   * Compared with a difference of timestamps in seconds (milliseconds divided by 1000), so 7199
   * seconds is still processed while exactly 7200 is not.
   */
  static final private int  TOLERATE_INTERVAL          = 7200; // intervals of 2 hours or more are not processed

  static final private int  NEGATIVE_ONE               = -1;
  /**
   * These codes are written into the P_COMM column of each row; the extract methods test the
   * cluster table first, then the array table, then (for cache rows only) the volume table, and
   * keep the first failing code.
   */
  static final private int  RECORD_COVERED_BY_CONFIG   = 0;    // indicates that record is covered by configuration
  static final private int  LSS_HAS_NO_CLUSTER         = -1;   // a situation where the lss address has no cluster number
  static final private int  ARRAY_HAS_NO_LSS           = -2;   // the array belongs to a lss not covered by the configuration
  /**
   * Set only for cache rows, when the LSS plus volume number key is absent from volumeHash.
   */
  static final private int VOLUME_HAS_NO_LSS           = -3; 

  static final private boolean pDebug              = false;
  static final private boolean pDebug2             = false;
  /**
   * Gates the only call to writeObj; because it is true, the constructor always processes the
   * received object.
   */
  static final private boolean pDebug3             = true;
  static private final boolean trace               = true;

  static final private String DB_VPCFG_TABLE = "VPCFG";
  static final private String DB_VPVOL_TABLE = "VPVOL";
  static final private String DB_VPCCH_TABLE = "VPCCH";
  static final private String DB_VPCRK_TABLE = "VPCRK";

  // columns of the cache-to-disk sum query on VPCCH
  private static Vector vpcchQueryColumnList = new Vector(3);

  static {
    vpcchQueryColumnList.addElement("M_LSS_LA");
    vpcchQueryColumnList.addElement("M_ARRAY_ID");
    // The sum is cast to DOUBLE so getALLCacheToDiskSums can read the third column of every row as
    // a Double and round it to a long.
    vpcchQueryColumnList.addElement("CAST(sum(PC_C2D) AS DOUBLE)");
  }

  /**
   * Source of the shared server list (column 0 is the server address, columns 1 to 3 are status
   * flags set with setServerListStatus), the configured enable, port and frequency values, the
   * cluster sibling table and the DDM warning log.
   */
  private VSXPerformanceTask vsxPerf;                // pointer back to the performance task
  private boolean rankType = true;
  private boolean save = true;                       // if true, save the current perfStats object in the stats file
  /**
   * Also cleared when no previous .stats file exists or it can't be read, so the first arrival for
   * a cluster is only stored as the baseline and produces no rows.
   */
  private boolean calculate = true;                  // Controls in writeObj whether to calculate IO related figures
  /**
   * Stays true only when the server address matched no entry of the server list; then the shared
   * sibling table decides whether the old .stats file is deleted.
   */
  private boolean clusterSibling = true;
  private MessageWriter messageWriter;
  private int taskID;

  /**
   * Fetched from the I_PCINT_IDX_LAST generator once per arrival; every row of this arrival
   * carries it, and getALLCacheToDiskSums uses it to select only this arrival's VPCCH rows.
   */
  private  Integer pcIndex;      // Index value to distinguish each performance collection arrival

  private Integer lss_la;
  private int IORead;
  private int IOWrite;
  private int RTRead;
  private int RTWrite;
  private int IORavg;
  private int MSRavg;
  /**
   * Computed from the fbsOps read delta times the sector size, divided by seconds times 1000, so
   * the stored unit is thousands of bytes per second.
   */
  private int RBTavg;              // Read Bytes Xferred Avg per sec             
  private int WBTavg;              // Write Bytes Xferred Avg per sec
  /**
   * Set to -1 when arrayHash has no entry for the rank or no cache-to-disk sum was found, which
   * makes extractCalculateRank skip the device utilization.
   */
  private long cache2DiskRank;
  private int  communicate;           // result of checking the record against the configuration
  /**
   * Resolved from the reported hostname, or set to the cluster name when resolution fails;
   * compared with column 0 of the server list to find this server's entry.
   */
  private String  serverIPAddress = ""; 
  private String  machineSN = ""; 
  /**
   * Hostname up to its first dot; it names the .stats file and appears in every console message.
   */
  private String  clusterName = ""; 
  private String  arrayHashLocalKey = "";
  private String  volumeHashLocalKey = "";
  /**
   * Reported by the snapshot and compared with the saved snapshot's cluster number before any
   * delta is taken.
   */
  private int  clusterNum; 
  /**
   * dateB to timeE hold the interval bounds written into rank rows; they start as raw timestamps
   * and are replaced by the time-zone-adjusted values when shark_silvertip is false.
   */
  private Date dateB;
  private Time timeB;
  private Date dateE;
  private Time timeE;
  /**
   * Obtained in writeObj only when both snapshots pass all checks; the constructor drops it in its
   * finally block.
   */
  private Database perfDB;
  private Vector perfCInsertColumnList = new Vector(20);

  /**
   * Interval bounds written into cache rows; extractCalculateRank also assigns them on its
   * time-zone-adjusted path.
   */
  private Date dateB2;
  private Time timeB2;
  private Date dateE2;
  private Time timeE2;

  /**
   * Per-volume counter deltas narrowed to int; each cache row overwrites them before they are
   * added to the insert vector.
   */
  private int nIORequestRead;
  private int nIORequestWrite;
  private int nIOCacheHitRead;
  private int nIOCacheHitWrite;
  private int sIORequestRead;
  private int sIORequestWrite;
  private int sIOCacheHitRead;
  private int sIOCacheHitWrite;
  /**
   * Hit ratios of the current cache row in whole percent, rounded; 0 when the matching request
   * count is 0.
   */
  private int readHitRatioAvg;
  private int writeHitRatioAvg;
  private int overallIOHitRatioAvg;
  private int normalIOHitRatioAvg;
  private int seqIOHitRatioAvg;
  private int disk2Cache;
  private int seqDisk2Cache;
  private int cache2Disk;
  private int recordModeReadIO;
  private int recordModeReadCacheHit;
  private int recordModeReadCacheHitRatioAvg;
  private int diskFastWriteIORequest;
  private int diskFastWriteDelayed;
  private int dfwByPassCacheAvg;
  private Vector perfCInsertColumnList2 = new Vector(35);

  /**
   * Prepared once per instance on first use in writeObj and closed by the constructor.
   */
  private PreparedStatement ivpcch;
  private PreparedStatement ivpcrk;

  /**
   * Shared by all instances and incremented after each constructor run, so the read and write
   * timings in writeObj are taken only while it is 5 or less, that is, for the first six runs.
   */
  private static int measurePerfStatsIO = 0;

  /**
   * Maps an LSS address (Integer) to its cluster number from VPCFG; a row whose LSS is missing
   * here is not inserted at all.
   */
  private Hashtable clusterNumberHash;
  /**
   * Maps the text of the LSS address joined with the trimmed array id to the position of that pair
   * in the VPCFG result; the position indexes the array returned by getALLCacheToDiskSums.
   */
  private Hashtable arrayHash;
  /**
   * Maps the text of the LSS address joined with the volume number to a position; only key
   * membership is used, to choose the P_COMM code of cache rows.
   */
  private Hashtable volumeHash;
  /**
   * Shared table from vsxPerf, keyed by trimmed server address; an entry means the old .stats file
   * for that address was already handled once.
   */
  public Hashtable clusterSiblingHash;

  /**
   * Reused by every getTimeInHour call instead of creating calendars per row.
   */
  private GregorianCalendar calStart = new GregorianCalendar();
  private GregorianCalendar calStop  = new GregorianCalendar();
  
  /**
   * Interval bounds of the row being processed, raw or time-zone-adjusted depending on
   * shark_silvertip.
   */
  java.util.Date startTime;
  java.util.Date endTime;
  
  private long Pcalc_elapseTime;

  /**
   * Compile-time switch for the I/O request and response-time block in extractCalculateRank.
   */
  static private final boolean IOavg             = true;

  /**
   * Compile-time switch for the byte-transfer averages in extractCalculateRank.
   */
  static private final boolean ByteTransfer      = true;

  static private final boolean devutil           = true;

  static private final boolean HitRatioAvg       = true;

  static private final boolean recordModeRead    = true;

  static private final boolean diskFastWrite     = true;

  /**
   * Set in writeObj from VSXUtil.compareVersion of "3.0" against the reported interface version
   * (true when it returns 0 or 2); when true the extract methods use the snapshot timestamps
   * without time zone adjustment.
   */
  private boolean shark_silvertip = false;
  /**
   * Last time zone string read from a rank or cache row; it is only stored.
   */
  private String shark_timeZone = "";
  private String shark_interface = "";

  /**
   * Leaves every field at its default and processes nothing; only the four-argument constructor
   * runs writeObj.
   */
  public VSXPCalculator() {}

  /**
   * calculates needed information for display, based on collected Performance Statistics
   * @param perfObject Object sent by rsCollect agent, should be an rsPerfStats object
   */
  public VSXPCalculator(VSXPerformanceTask vsxPT, int tID, Object perfObject, MessageWriter writer)
  {

    taskID = tID;
    messageWriter = writer;
    // Entry and exit traces bracket the whole run, including the cleanup in finally.
    messageWriter.traceEntry(this.getClass().getName());

    // Holds the start time here and is reused below to hold the elapsed milliseconds.
    Pcalc_elapseTime = System.currentTimeMillis();

    vsxPerf = vsxPT;

    try {
      // The return code of writeObj is not used here; writeObj itself marks the server list entry
      // when it fails.
      if (pDebug3) writeObj(perfObject); 
    }
    catch (Exception e) {
      // Exceptions that escape writeObj are only logged; the finally block below still closes the
      // statements and drops the database.
      System.out.println("Exception occurred in PCALC writeObj.  TaskID: " + taskID + " cluster name: " + clusterName);
      VSXUtil.logException(e,messageWriter);

    }

    finally {
		// close the prepared statements
      	try {

        	// The statements are closed before the database handle is dropped; each is set to null
        	// so a repeated close can't happen.
        	if (ivpcch != null) {
              ivpcch.close();
        	  ivpcch = null;
        	  }
			
			if (ivpcrk != null) {
				ivpcrk.close();
				ivpcrk = null;
			}
			
      	}
		catch (SQLException e) {
          // A failing close is only logged, so the dbDrop below still runs.
          VSXUtil.logException(e,messageWriter);
          System.err.println("Error in VSXPCalculator closing prepared statement.");
      	}
		
        // perfDB is only set when writeObj got as far as preparing inserts; in every other case
        // there is nothing to drop.
        if (perfDB != null) {
            perfDB.dbDrop();    // drop the database
            perfDB = null;
        }
    }

    // determine run time

    Pcalc_elapseTime = System.currentTimeMillis() - Pcalc_elapseTime;

    System.out.println("Info: millisec time in PCALC: " + Pcalc_elapseTime + " cl: " + clusterName + " taskID: " + taskID);

    // The summary message carries the machine serial, the cluster name and the elapsed
    // milliseconds.
    messageWriter.writeMsg("VSXPCalculator.summary", new Object[] {machineSN, clusterName, new Long(Pcalc_elapseTime)});

    // Incremented after processing, so the value read inside writeObj equals the number of earlier
    // runs.
    measurePerfStatsIO++;

    messageWriter.traceExit(this.getClass().getName()); 

  }

  /**
   * writes the rsPerfStats object to a memory file on the Storage Manager, after the data were calculated
   * @param perfObject the rsPerfStats object
   */
  private synchronized int writeObj(Object perfObject) {
    FileOutputStream fout = null;
    FileInputStream fin = null;
    rsPerfStats perfStats = null;
    rsPerfStats oldPerfStats = null;
    rsInfoVector rankVNew;
    rsInfoVector rankVOld;
    rsInfoVector cacheVNew;
    rsInfoVector cacheVOld;
    String statsDir                   = null;
    // Return codes: 0 success or a skipped interval, 2 unreadable old file, 3 database setup
    // failure, 4 or 5 I/O failure in the rank or cache step, 10 interface version below "2.0", 11
    // not an rsPerfStats, 12 or 13 failure writing the new file, 14 or 17 a failed rank or cache
    // insert, 99 early exit after an exception.
    int iReturn                       = 0;

    messageWriter.traceEntry(getClass().getName() + ".writeObj");

    // Any other object type skips all processing, is not saved, and returns 11.
    if (perfObject instanceof rsPerfStats) {
      perfStats = (rsPerfStats) perfObject; 
      String shark_interfaceVersion =  perfStats.interfaceVersion();
      // String.compareTo is lexicographic, so for example "2.1" is accepted while "1.9" goes to
      // the bad.version branch with return code 10.
      if (shark_interfaceVersion.compareTo("2.0") >= 0) {
      	shark_interface = shark_interfaceVersion;
      	System.err.println("Perf found shark interfaceVersion = " + shark_interfaceVersion);
      	int cv =  VSXUtil.compareVersion("3.0", shark_interfaceVersion,  messageWriter);
      	  // The result of compareVersion decides whether time zone adjustment is skipped in both
      	  // extract methods.
      	  if (cv == 2 || cv == 0) {
      		  shark_silvertip = true;
		  }
      	else {
      		shark_silvertip = false;
		   }
		System.err.println("Perf found shark  shark_silvertip = " + shark_silvertip);

      clusterNum = perfStats.clusterNumber(); 
      machineSN  = perfStats.machineSerial();
      String hostname      = perfStats.hostname();

      // Keeps only the part before the first dot, so "abc.def" gives the cluster name "abc" and a
      // name without a dot is used whole.
      if (hostname.indexOf(".") == -1)
		clusterName      = hostname;
	  else 
	  	clusterName      = hostname.substring(0,hostname.indexOf("."));

      try {
         try {
            // The resolved address is what the server list is matched against; on failure the
            // cluster name is used in its place.
            serverIPAddress = InetAddress.getByName(hostname).getHostAddress().trim();
         }
         catch (UnknownHostException e) {
            serverIPAddress = clusterName; // set serverIPAddress = clusterName
         }              

         System.out.println("Perf Col: ... serverIPAddress: " + serverIPAddress + " TaskID: " + taskID);

	 // find out the path for where the stats file resides
         String homePath = ((PathNameAPI) APIFactory.getAPI("PathNameAPI")).getHomePath();
         // The report directory lies under the home path as Apps/Vsx/output/report.
         statsDir = homePath + File.separator + "Apps" + File.separator + "Vsx" 
	              + File.separator + "output" + File.separator + "report";
         // re-create the report directory if it does not exist
         File dir1 = new File(statsDir);
         try {
            // mkdirs returns false when the directory already exists, which is not an error; only
            // a SecurityException aborts the run.
            if (dir1.mkdirs()) {
               System.err.println(dir1 
                     + " created successfully by perf collector");
            }
         } catch (SecurityException e) {
            
            System.out.println("SecurityException in PCALC writeObj.  TaskID: " + taskID + " cluster name: " + clusterName);
            VSXUtil.logException(e,messageWriter);
            // The failing server's entry gets "Y" in status column 2 and the method returns 99
            // before any file is opened or saved.
            String[][] serverList   = vsxPerf.getServerList();
           
            for (int i=0; i<serverList.length; i++) {
                  if (serverList[i][0].equals(serverIPAddress)){
		  		         vsxPerf.setServerListStatus(i, 2 , "Y");
            }
             
	      }
            return 99;
           
         }                
         // Finds this server's entry to compare the configuration reported with the snapshot
         // against the one vsxPerf holds.
         String[][] serverList = vsxPerf.getServerList();      
                for (int i=0; i<serverList.length; i++) {               

		  if (serverList[i][0].equals(serverIPAddress)) {
		  System.out.println("MATCH DETECTED at serverList[" + i + "] : " +
				     serverList[i][0] + "-" + serverList[i][1] + 
                                     " TaskID: " + taskID);

		  // Get configuration changes: enable, receiver , portnumber and frequency attributes of the performance function	

		  rsStatsConfig currentConfig = perfStats.getConfigChanges();

		  // A null result means the snapshot reports no configuration change, so nothing is
		  // compared.
		  if (currentConfig != null) {
		  // Check to see if any of the values have changed.
		  if ( !(vsxPerf.getEnable()     == currentConfig.isActive()     && 
			 vsxPerf.getPortNumber() == currentConfig.portNumber()   && 
			 vsxPerf.getFrequency()  == currentConfig.frequency()) ) {
                  			
		  System.out.println("Configuration change detected; but attribute change detected for " + machineSN + ", prevent this task from disabling this shark machine" + " TaskID: " + taskID);

                  // Status column 1 of the entry is set to "N" for the server whose configuration
                  // differs.
                  vsxPerf.setServerListStatus(i, 1 , "N"); 

		  System.out.println("Before Configuration change: Received enable=" + vsxPerf.getEnable() +
                                     " port#="   + vsxPerf.getPortNumber() + 
                                     " frequency=" + vsxPerf.getFrequency());

		  System.out.println("After Configuration change: Received enable=" + currentConfig.isActive() +
                                     " reciever=" + currentConfig.receiver() +
                                     " port#="   + currentConfig.portNumber() + 
                                     " frequency=" + currentConfig.frequency());		  

                  // With both flags cleared no rows are written and the existing .stats file is
                  // not overwritten for this arrival.
                  calculate = false;
                  save = false;

                  // log a message only when change happens		 
		  messageWriter.writeMsg("VSXPCalculator.redirect", new Object[] {machineSN});

		  }
		  else {
                  System.out.println("Configuration changed detected; but attributes have not changed TaskID: " + taskID);			
                  System.out.println("Info: Received enable=" + currentConfig.isActive() +					   " receiver=" + currentConfig.receiver() +
                                     " port#="   + currentConfig.portNumber() + 
				     " frequency=" + currentConfig.frequency());
		  }

		  }

		 }

	     }


      } // try
      catch (Exception e) {
         System.out.println("Exception in writeObj.  TaskID: " + taskID + " cluster name: " + clusterName);
         VSXUtil.logException(e,messageWriter);
         String[][] serverList = vsxPerf.getServerList();
         for (int i=0; i<serverList.length; i++) {
               if (serverList[i][0].equals(serverIPAddress)) {
                     vsxPerf.setServerListStatus(i, 2 , "Y");
               }
         }
         return 99;
      }
	  
      System.out.println("Info (writeObj): taskID= " + taskID + " cluster#=" + clusterNum + " machineSN=" + machineSN + " hostName=" + hostname + " clusterName=" + clusterName);

      messageWriter.trace("VSXPCalculator.machine", new Object[] {new Integer(clusterNum), machineSN, hostname, clusterName});


	// look at the serverList and see if the serverIPAddress is in there.  if it is, check to see if it's status
	// is visited (yes) or unvisited (no).  If visited and we are about to receive the first time data, immediately
	// make a mental note that we should create the .stats file anew.
	
	String[][] serverList = vsxPerf.getServerList();
	// Set once this server's entry is found; it stops the loop and disables the sibling handling
	// below.
	boolean resetCfgFile = false;	

	// Only the first entry whose address matches is handled because of the break below.
	for (int i = 0; i < serverList.length; i++) {
	  	if (serverList[i][0].equals(serverIPAddress)){
	    	// "Y" in status column 3 marks that the first statistics are expected; it is switched
	    	// to "N" and the old .stats file is deleted, so the open below fails and this arrival
	    	// only becomes the new baseline.
	    	if (serverList[i][3].equals("Y")){ // update the serverList to indicate 1st stats in process
			vsxPerf.setServerListStatus(i, 3 , "N");
			File fi = new File(statsDir + File.separator + clusterName + ".stats");
            if (fi.exists())
            {
            	// delete the old .stats file
                boolean success = fi.delete(); 
                if (success)
                    messageWriter.trace("VSXPCalculator.deleted", new Object[] {fi.getPath()});
                else
                    messageWriter.trace("VSXPCalculator.not.deleted", new Object[] {fi.getPath()});
            }
            else
			    // file does not exist and this is the first stats !
              	messageWriter.trace("VSXPCalculator.first.stats", new Object[] {clusterName});
			
			resetCfgFile = true;
      		}
      		else{
		  // Any other status keeps the old file, so deltas are computed against it.
		  messageWriter.trace("VSXPCalculator.next.stats", new Object[] {clusterName});      		
	  	  resetCfgFile = true;
      		}
	    }

	    if (resetCfgFile)
	    {
	      clusterSibling = false;   
	      break;
	    }
	}

        // server not in the list: start a fresh .stats file on the first data of this cluster
        if (clusterSibling){
	  // For an address not in the server list, the first arrival adds the address to the shared
	  // table with value 0 and deletes its old .stats file; later arrivals find the key and keep
	  // the file.
	  clusterSiblingHash = vsxPerf.getClusterSiblingHashtable();
	  if(!clusterSiblingHash.containsKey(serverIPAddress.trim())){
	    clusterSiblingHash.put(serverIPAddress.trim(),new Integer(0));
	    File fi = new File(statsDir + File.separator + clusterName + ".stats");
            if (fi.exists() )
            {
            	// delete the old .stats file
                boolean success = fi.delete(); 
                if (success)
                    messageWriter.trace("VSXPCalculator.deleted", new Object[] {fi.getPath()});
                else
                    messageWriter.trace("VSXPCalculator.not.deleted", new Object[] {fi.getPath()});
            }
             else
			    // file does not exist and this is the first stats !
              	messageWriter.trace("VSXPCalculator.first.stats", new Object[] {clusterName});
	  }
	  else
	    messageWriter.trace("VSXPCalculator.first.stats", new Object[] {clusterName});
        }      
      
      long readStart = 0;
      // Read timing is only measured for the first six runs, see measurePerfStatsIO.
      if (measurePerfStatsIO <= 5) readStart = System.currentTimeMillis();      

      try {
		// When the file is missing, calculate is cleared but save stays true, so the received
		// object becomes the baseline for the next arrival.
		fin = new FileInputStream(statsDir  +  File.separator + clusterName + ".stats");
      } catch (FileNotFoundException fnfe) {
         messageWriter.trace("VSXPCalculator.create", new Object[] {fnfe.getMessage()});
	      calculate = false;
      }

		if (calculate) {
			  try {
				  // Any failure while deserializing (corrupt file, wrong class) skips calculation
				  // and saving and returns 2; the existing file is left as it is.
				  ObjectInputStream objin = new ObjectInputStream(fin);
				  oldPerfStats = (rsPerfStats) objin.readObject();  // Read the previously saved object
				  fin.close();
				} catch (Exception e) {
            		System.out.println("Exception reading old perfStats object.  TaskID: " + taskID + " cluster name: " + clusterName);
					System.out.println("Error: readObject - " + e.getMessage());
					messageWriter.writeException(e);
					calculate = false;
					save = false;
					iReturn = 2;
				 }
				
			long readTime = 0;
			if (measurePerfStatsIO <= 5) readTime = System.currentTimeMillis() - readStart;
			
			if (iReturn == 0) {
	
				// A snapshot from another machine or cluster gives no rows; save stays true, so
				// the received object replaces the saved baseline.
				if (!((clusterNum == oldPerfStats.clusterNumber()) && (machineSN.compareTo(oldPerfStats.machineSerial()) == 0))) {
					messageWriter.writeMsg("VSXPCalculator.mismatch", new Object[] {new Integer(clusterNum), machineSN, new Integer(oldPerfStats.clusterNumber()), oldPerfStats.machineSerial()});
					save = true;
				} else {
				
                    rankVNew = perfStats.getRankStats();
		    		cacheVNew = perfStats.getVolStats();
		    		rankVOld  = oldPerfStats.getRankStats();
		    		cacheVOld = oldPerfStats.getVolStats();
					// Both vectors must be non-empty; otherwise a message is written per empty
					// vector and the old baseline is kept with return code 0.
					if (!rankVNew.isEmpty() && !cacheVNew.isEmpty()) {
						// compare the time stamps
						rsRankStats rankNew1 = (rsRankStats) rankVNew.elementAt(0);
						rsRankStats rankOld1 = (rsRankStats) rankVOld.elementAt(0);
						// The new snapshot must be strictly later; an equal or earlier one gives
						// the behind message, keeps the old baseline and returns 0.
						if (rankNew1.timeStamp().after(rankOld1.timeStamp())) { 

                    				// Difference in whole seconds, truncated; for example old
                    				// 10:00:00 and new 10:15:00 give 900, which is below 7200 and
                    				// is processed.
                    				long timeDiff = (rankNew1.timeStamp().getTime()
						       - rankOld1.timeStamp().getTime())/1000;
						if (timeDiff < TOLERATE_INTERVAL) { // 2 hours
                          				// Both extract methods pair old and new entries by index,
                          				// so differing counts give only the mismatch messages;
                          				// save stays true and the received object becomes the new
                          				// baseline.
                          				if ((rankVNew.size() != rankVOld.size()) || (cacheVNew.size() != cacheVOld.size())) {
							if (rankVNew.size() != rankVOld.size())
								messageWriter.writeMsg("VSXPCalculator.mismatch.rank", new Object[] {new Integer(rankVNew.size()), new Integer(rankVOld.size())});
                                 				if (cacheVNew.size() != cacheVOld.size())
							messageWriter.writeMsg("VSXPCalculator.mismatch.cache", new Object[] {new Integer(cacheVNew.size()), new Integer(cacheVOld.size())});
							iReturn = 0;
						} else {
							messageWriter.trace("VSXPCalculator.perfStats.info", new Object[] {new Long(timeDiff), new Integer(rankVNew.size()), new Integer(cacheVNew.size()),
                                                            new Integer(rankNew1.sectorSize())});

							// prepare the insert statements if not done yet
							try {
                                // The handle is kept in perfDB and dropped by the constructor.
                                perfDB = APIFactory.getDatabase(true);
                                
								// insertRankPSql
								if (ivpcrk == null) {
                					String insertRankPSql;   // PreparedStatement insert statement
                    			 	insertRankPSql =
										" insert into " + DB_VPCRK_TABLE +
											" (P_TASK,PC_INDEX,M_MACH_SN,M_CLUSTER_N," +
												"M_LSS_LA,M_ARRAY_ID,M_DDM_NUM,PC_DATE_B,PC_TIME_B," +
													"PC_DATE_E,PC_TIME_E,PC_IO_READ," +
															"PC_IO_WRITE,PC_RT_READ,PC_RT_WRITE,PC_IOR_AVG,PC_MSR_AVG,PC_RBT_AVG," +
																"PC_WBT_AVG,Q_SAMP_DEV_UTIL,PC_INT_SECS,PC_B_HR_PRCT," +
                    			  													"P_OWNER,P_COMM)" +
                    		 		" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";																			 
								ivpcrk = perfDB.dbPrepStatement(insertRankPSql);																	                     
								}

								// The 37 placeholders are bound by position from the vector built
								// in extractCalculateCache, so its addElement order must follow
								// this column list.
								if (ivpcch == null) {
                                    // insertCachePSql
                                    String insertCachePSql =
                                            " insert into " + DB_VPCCH_TABLE +
                                                    " (P_TASK,PC_INDEX,M_MACH_SN,M_CLUSTER_N," +
                                                    "M_LSS_LA,M_ARRAY_ID,M_VOL_NUM,PC_DATE_B," +
                                                    "PC_TIME_B," +
                                                    "PC_DATE_E,PC_TIME_E,PC_N_IO_R,PC_N_IO_W," +
                                                    "PC_N_CH_R," +
                                                    "PC_N_CH_W,PC_S_IO_R,PC_S_IO_W," +
                                                    "PC_S_CH_R,PC_S_CH_W," +
                                                    "PC_D2C,PC_SEQ_D2C,PC_C2D," +
                                                    "PC_RHR_AVG,PC_WHR_AVG,PC_THR_AVG," +
                                                    "PC_SHR_AVG,PC_NHR_AVG," +
                                                    "PC_RMR_IO,PC_RMR_CH,PC_RMRHR_AVG," +
                                                    "PC_DFW_IO,PC_DFW_DELAY," +
                                                    "PC_DFW_AVG,PC_INT_SECS," +
                                                    "PC_B_HR_PRCT," +
                                                    "P_OWNER,P_COMM)" +
                                                    " values (?,?,?,?,?,?,?,?,?,?," +
                                                    "?,?,?,?,?,?," +
                                                    "?,?,?,?,?,?,?,?,?,?," +
                                                    "?,?,?,?,?," +
                                                    "?,?,?,?,?," +
                                                    "?)";
                                    ivpcch = perfDB.dbPrepStatement(insertCachePSql);
								}//if (ivpcch == null)

								// One index per arrival, fetched before any row is inserted, so
								// all rows of this arrival share it.
								pcIndex     = ((IndexGenerationAPI) APIFactory.getAPI("IndexGenerationAPI")).getNextIndex("I_PCINT_IDX_LAST", perfDB);
								System.out.println("Info: Interval=" + pcIndex + " taskID: " + taskID + " #OfRankStats=" + rankVNew.size() + " #OfCacheStats=" + cacheVNew.size() + " SectorSize=" + rankNew1.sectorSize());

								// 1. load the hashtables
	                            clusterNumberHash = getClusterHashtable(perfDB,machineSN);
	                            arrayHash         = getArrayHashtable(perfDB,machineSN);
	                            volumeHash        = getVolumeHashtable(perfDB,machineSN);
                    	    }//try

                    	    catch (Exception e) {
                                System.out.println("Exception in writeObj (initializing database).  TaskID: " + taskID + " cluster name: " + clusterName);
                                System.out.println("Error: Exception in initializing perfDB database - " + e.getMessage() + " & no further processing");	
                                messageWriter.writeException(e);
								iReturn = 3;
							}

							// 2. extract rsCacheStats and calculate cache hit 
							if (iReturn == 0) {
									// The cache rows must be inserted first: extractCalculateRank
									// sums PC_C2D from the VPCCH rows of this pcIndex to derive
									// device utilization.
									try {
										iReturn = extractCalculateCache(cacheVNew, cacheVOld);
										// insert cache stats immediately
									} catch (IOException ie) {
                            			System.out.println("IOException in writeObj (extractCalculateCache).  TaskID: " + taskID + " cluster name: " + clusterName);
										messageWriter.writeException(ie);
										iReturn = 5;
									}
							}
							// 3. extract rsRankStats and calculate read /write averages
							if (iReturn == 0) {
								// Runs only when the cache step returned 0, so a failed cache
								// insert (code 17) also skips every rank row.
								try {
										iReturn = extractCalculateRank(rankVNew, rankVOld);
								// insert rank stats immediately
								} catch (IOException ie) {
                            			System.out.println("IOException in writeObj (extractCalculateRank).  TaskID: " + taskID + " cluster name: " + clusterName);	
                            			System.out.println("Error: IOException in extractCalculateRank() " + ie.getMessage());
										messageWriter.writeException(ie);
										iReturn = 4;
									} 
								}
							
							}
							} else {
							// An interval of 7200 seconds or more produces no rows but returns 0;
							// save stays true, so the received object becomes the new baseline.
							messageWriter.writeMsg("VSXPCalculator.timeInterval", new Object[] {new Long(timeDiff)});
							iReturn = 0;
						}
						} else {
							messageWriter.writeMsg("VSXPCalculator.behind", new Object[] {rankNew1.timeStamp().toString(), rankOld1.timeStamp().toString()});
							save = false;
							iReturn = 0;
						}	
					} else {

							if (rankVNew.isEmpty()) {
									messageWriter.writeMsg("VSXPCalculator.empty.rank", new Object[] {clusterName, machineSN});
							}
							if (cacheVNew.isEmpty()) {
									messageWriter.writeMsg("VSXPCalculator.empty.cache", new Object[] {clusterName, machineSN});
							}
							save = false;
							iReturn = 0;
					}
				}
			}
		} // if (calculate)
      } else {
      	// Interface versions below "2.0" are neither processed nor saved.
      	messageWriter.writeMsg("VSXPCalculator.bad.version", new Object[] {perfStats.interfaceVersion()});      	
      		iReturn = 10;
      		save = false;
      }
      	
      } // else, this is a valid object to open and process
    
     else {
         messageWriter.writeMsg("VSXPCalculator.bad.object");
         save = false;
         iReturn = 11;
      }


    // the old stats file is closed on every path before it is written again
    try {
       // Closes the file on paths that opened it but skipped reading, such as a configuration
       // change; on the normal read path it was closed already and a second close has no effect.
       if (fin != null) fin.close();
    } catch (IOException e) {}

    // save the received object as the new stats file of this cluster

    System.out.println("Debug: write rsPerfStats save=" + save + " clusterName=" + clusterName);
    long writeStart = 0;      
    // Overwrites the cluster's .stats file with the received snapshot, which becomes the old
    // snapshot of the next arrival.
    if (save) {
       if (measurePerfStatsIO <= 5) writeStart = System.currentTimeMillis();          
       try {
            fout = new FileOutputStream(statsDir  +  File.separator + clusterName + ".stats");
            ObjectOutputStream objout = new ObjectOutputStream(fout);
            objout.writeObject(perfStats);
				  		
            messageWriter.trace("VSXPCalculator.saved");
            try {
               // A failure while flushing or closing returns 12 even though writeObject succeeded.
               objout.flush(); // Just to make sure ...
               fout.close();
            } catch (Exception e) {
               System.out.println("Exception in writeObj (flush output).  TaskID: " + taskID + " cluster name: " + clusterName);
                 System.out.println("Error: in flush - " + e.getMessage());
               messageWriter.writeException(e);
               iReturn = 12;
            }
         } catch (Exception exc) {
            
            System.out.println("Exception in writeObj (write output).  TaskID: " + taskID + " cluster name: " + clusterName);
               System.out.println("Error: in write rsPerfStats");
            messageWriter.writeException(exc);
            try {
               // The stream is closed on a failed write and the code set to 13.
               if (fout != null) fout.close();
            } catch (IOException e) {}
            iReturn = 13;
         }
         long writeTime = 0;
         if (measurePerfStatsIO <= 5) writeTime = System.currentTimeMillis() - writeStart;
         
	      }
   
    messageWriter.traceExit(getClass().getName() + ".writeObj");
    

    // if an error occurred, return an error
    if (iReturn != 0) {
            	String[][] serverList = vsxPerf.getServerList();               
      	for (int i=0; i<serverList.length; i++) {
	  		if (serverList[i][0].equals(serverIPAddress)) 
	    	vsxPerf.setServerListStatus(i, 2, "Y");
      	}
   	return iReturn;
    }
    else return iReturn;
	
  } // writeObj
  
 
  /**
   * calculates all array averages based on new data received from rsRankStats objects
   * and inserts them into VPCRK
   * @param rankVNew Vector of new rsRankStats objects
   * @param rankVOld Vector of old rsRankStats objects
   */
  private int extractCalculateRank(rsInfoVector rankVNew, rsInfoVector rankVOld) throws IOException {
    
    // round3 holds the read delta, first of the fbsOps counter and then of the I/O requests; round
    // holds the fbsOps write delta, round4 the request write delta, round5 and round6 the
    // response-time deltas.
    long round3;
    long round4;
    long round;        
    long round5;        
    long round6;        
    long timeDiff                     = 0L;  // how far apart two collection arrivals are
    long lastTIndicator               = 0L;
    int timeIndicator                 = 0;
    int lastIntervalInHours           = 0;
    int intervalInHours               = 0;
    int intervalInSeconds             = 0;
 	int iReturn 	                  = 0;
    String timeZone                   = "";
    
    VSXTimeZoneAdjust adjust = new VSXTimeZoneAdjust();
    rsRankStats rankNew               = null;
    rsRankStats rankOld               = null;

    long[] allCacheToDiskSums = null;
        

    messageWriter.traceEntry(getClass().getName() + ".extractCalculateRank");

    // cache-to-disk sums per array, indexed by the position stored in arrayHash
    allCacheToDiskSums = 
      getALLCacheToDiskSums(arrayHash, perfDB, machineSN); 

    // Pairs new and old ranks by position, which relies on writeObj having checked that both
    // vectors have the same size.
    for (int i = 0; i < rankVNew.size(); i++) {
      rankNew = (rsRankStats) rankVNew.elementAt(i);
      rankOld = (rsRankStats) rankVOld.elementAt(i);
      // Ranks without information in either snapshot are skipped without a message.
      if (rankNew.isInformationAvailable() && rankOld.isInformationAvailable()) {

		int odNumDDM = rankOld.numberOfDDMs();
		int ndNumDDM = rankNew.numberOfDDMs();
		// DDM counts above 8 are replaced by correctNumDDM (15 becomes 8, anything else 7) before
		// the counts are compared; only the new rank passes true, so only it can print a warning.
		int maxNumOfDDMs = 8;

        if (odNumDDM > maxNumOfDDMs || ndNumDDM > maxNumOfDDMs) {
			if (odNumDDM > maxNumOfDDMs) 
				odNumDDM = correctNumDDM(odNumDDM, serverIPAddress, machineSN, clusterNum, rankOld.rankName(), false);

			if (ndNumDDM > maxNumOfDDMs)
                // flag = true for 'new' rank object
                ndNumDDM = correctNumDDM(ndNumDDM, serverIPAddress, machineSN, clusterNum, rankNew.rankName(), true);
		}
	
        // A rank is processed only when LSS address, rank name and corrected DDM count agree in
        // both snapshots; otherwise the mismatch.rankhw message reports the uncorrected counts.
        if ((rankOld.lssAddress() == rankNew.lssAddress()) &&
	    (rankOld.rankName().compareTo(rankNew.rankName()) == 0) &&
		 	(odNumDDM == ndNumDDM) ) {
			 	
	    timeDiff = 0L;
	    // Raw timestamps become the row's interval bounds; the branch below keeps them or replaces
	    // them with adjusted values.
	    dateB = new Date(rankOld.timeStamp().getTime());
	    timeB = new Time(rankOld.timeStamp().getTime());
	    dateE = new Date(rankNew.timeStamp().getTime());
	    timeE = new Time(rankNew.timeStamp().getTime());
	    
	    // On this path dateB2 to timeE2 are not assigned here, so they keep the values left by
	    // extractCalculateCache.
	    if (shark_silvertip) { // do NOT adjust TZ
	    	shark_timeZone = rankNew.getStimeZone();
	    	startTime = rankOld.timeStamp();
	    	endTime = rankNew.timeStamp();
        	timeDiff  = (endTime.getTime() - startTime.getTime())/1000;
        	if (i == 0) System.err.println("VSXPCalculator: extractCalculateRank TZ Silvertip do not adjust");
	    } else {	    
	    timeZone = rankNew.getStimeZone();
	    shark_timeZone = timeZone;
        startTime = rankOld.timeStamp();
        endTime = rankNew.timeStamp();
        // Both timestamps are converted with VSXTimeZoneAdjust using the time zone string reported
        // by the new rank; the results feed the row dates and timeDiff.
        startTime = adjust.getAsDate(startTime,timeZone); 
        endTime = adjust.getAsDate(endTime,timeZone); 
        dateB2 = new Date(startTime.getTime());
        dateB = dateB2;
        timeB2 = new Time(startTime.getTime());
        timeB = timeB2;
        dateE2 = new Date(endTime.getTime());
        timeE2 = new Time(endTime.getTime());
        dateE = dateE2;
        timeE = timeE2;
        timeDiff  = (endTime.getTime() - startTime.getTime())/1000;
        if (i == 0) System.err.println("VSXPCalculator: extractCalculateRank TZ adjust NOT Silvertip strTZ=" +timeZone+" startTime0="+rankOld.timeStamp()+ " ** After adjust startTime= " + startTime +" endtime="+endTime);
	
	    }
	    
	    // Stored later as a short, so values above 32767 would not fit; intervals here are below
	    // 7200 seconds when writeObj admitted the data.
	    intervalInSeconds = (int)timeDiff; 
 
	    // getTimeInHour is expensive to run; if times are consecutive save a
	    //   lot of time by not rerunning it	    
	    
	    if ((startTime.getTime() == lastTIndicator) &&
                (endTime.getTime() == timeIndicator)) {
                	intervalInHours = lastIntervalInHours;
            } else {
            // The share of the interval in its starting hour, in percent; see getTimeInHour.
            intervalInHours = getTimeInHour(startTime, endTime, timeDiff);  // comes back as a percentage

            lastIntervalInHours = intervalInHours;
            lastTIndicator = startTime.getTime();
        }

	    messageWriter.trace("VSXPCalculator.rank.info", new Object[] {new Integer(i), new Integer(rankNew.lssAddress()), rankNew.rankName()});

		// The key is the LSS address in decimal text joined with the trimmed rank name, built
		// exactly as getArrayHashtable builds its keys, so lss 17 and rank " A3 " give "17A3".
		Integer ksrs_k = new Integer(rankNew.lssAddress());
		String ksrs_r  = rankNew.rankName();
		String ksrs_s = ksrs_k.toString();

	  ksrs_r = ksrs_r.trim();
 	
		String key = new String(ksrs_s.trim() + ksrs_r.trim());                
		Integer indexInt = (Integer)arrayHash.get(key);

		// A rank missing from VPCFG gets -1, which later skips the device utilization.
		if (indexInt == null) {
	 		System.out.println(" TaskID: " + taskID + " Warning:  no index found for key : " + key 
	 	   			+ " during getAllCacheToDiskSums." ); 
	 				cache2DiskRank = -1L;
        } else {
			cache2DiskRank = allCacheToDiskSums[indexInt.intValue()];
 		}

		rsReadWrite rrOld = rankOld.fbsOps(); 
		rsReadWrite rrNew = rankNew.fbsOps();
			// A new counter below the old one is treated as a wrap and handled by
			// wrapUpCalculation; otherwise the plain difference is used, for example 100 minus 90
			// gives 10.
			if (rrNew.read() >= rrOld.read()) {
				round3 = rrNew.read() - rrOld.read();
			} else {
				round3 = wrapUpCalculation(rrNew.read(), rrOld.read());
			}
		
			// set the write values
			if (rrNew.write() >= rrOld.write()) {
		    	round = rrNew.write() - rrOld.write();
			} else {
				round = wrapUpCalculation(rrNew.write(), rrOld.write());
			}
			if (ByteTransfer) {
				// Math.round applies to the product before the long division, so the division
				// truncates: 2,000,000 sectors of 512 bytes over 900 seconds give 1,024,000,000 /
				// 900,000 = 1137.
				RBTavg  = (int)(Math.round((double)((round3 * rankNew.sectorSize()))) / (timeDiff * 1000L));				
				WBTavg  = (int)(Math.round((double)((round * rankNew.sectorSize()))) / (timeDiff * 1000L));

		    }

			messageWriter.trace("VSXPCalculator.BT.input", new Object[] {new Long(rrNew.read()), new Long(rrOld.read()), new Long(rrNew.write()),  new Long(rrOld.write())});
			messageWriter.trace("VSXPCalculator.BT.output", new Object[] {new Long(round3),new Long(round),new Long(RBTavg),new Long(WBTavg)});

			
            if (IOavg) {
				rsReadWrite rispOld = rankOld.ioRequests(); 
                rsReadWrite rispNew = rankNew.ioRequests(); 
                rsReadWrite rsrtOld = rankOld.responseTime();
                rsReadWrite rsrtNew = rankNew.responseTime();
                if (rispNew.read() >= rispOld.read()) {
		    		round3 = rispNew.read() - rispOld.read();
                } else {
					round3 = wrapUpCalculation(rispNew.read(), rispOld.read());
                }
                 // set the write values
                if (rispNew.write() >= rispOld.write()) {
				    round4 = rispNew.write() - rispOld.write();
                } else {
                    round4 = wrapUpCalculation(rispNew.write(), rispOld.write());
                }
				
				if (rsrtNew.read() >= rsrtOld.read()) {
					round5 = rsrtNew.read() - rsrtOld.read();
                 } else {
					round5 = wrapUpCalculation(rsrtNew.read(), rsrtOld.read());
					System.out.println(" TaskID: " + taskID + " Returned from wrap calc with value " + round5 + " for new counter: " + rsrtNew.read() + " and old counter: " + rsrtOld.read()); 
                }

	     		// set the write values
	     		if (rsrtNew.write() >= rsrtOld.write()) {
		 			 round6 = rsrtNew.write() - rsrtOld.write();
				} else {
		 			round6 = wrapUpCalculation(rsrtNew.write(), rsrtOld.write());
				}
			
				IOWrite = (int)round4;
			 	IORead  = (int)round3;
			 	RTRead  = (int)round5;
			 	RTWrite = (int)round6;
                intervalInSeconds = (int)timeDiff;
				// IORavg is requests per second and MSRavg the response-time delta per request,
				// both rounded; for example 600 reads plus 300 writes over 900 seconds give 1, and
				// a response-time sum of 4500 gives 4500 / 900 = 5.
				if ((round3 + round4) > 0) {
				    IORavg  = (int)(Math.round((double)(round3 + round4) / (double)timeDiff)); 
				    MSRavg  = (int)(Math.round((double)(round5 + round6) / (double)(round3 + round4)));
				} else {
                    IORavg = 0;
                    MSRavg = 0;
                }

		   		messageWriter.trace("VSXPCalculator.IOR.input", new Object[] {new Long(rispNew.read()), new Long(rispOld.read()),  new Long(rispNew.write()),  new Long(rispOld.write())});
				messageWriter.trace("VSXPCalculator.RT.input", new Object[] {new Long(rsrtNew.read()), new Long(rsrtOld.read()), new Long(rsrtNew.write()),  new Long(rsrtOld.write())});
				messageWriter.trace("VSXPCalculator.IO.output", new Object[] {new Long(round3),new Long(round4),new Long(RTRead),new Long(RTWrite)});
				messageWriter.trace("VSXPCalculator.IOavg.output", new Object[] {new Long(IORavg),new Long(MSRavg)});
								
	    	}// end IO average

			// A rank whose LSS has no cluster in VPCFG is not inserted; the message is written for
			// every such rank.
			if (clusterNumberHash.get(new Integer(rankNew.lssAddress())) == null) {
				System.out.println(" Invalid cluster number for lss address: " + rankNew.lssAddress() + " record for " + rankNew.rankName() + " cannot be saved.");
				messageWriter.writeMsg("VSXPCalculator.unknown.lss", new Object[] {
						new Integer(rankNew.lssAddress()), machineSN.trim()});
			} else {
			    Vector vectorA = new Vector(20);
			    
        	    vectorA.addElement(new Integer(taskID));
           		vectorA.addElement(pcIndex);
           		vectorA.addElement(machineSN.trim());
           		vectorA.addElement(clusterNumberHash.get(new Integer(rankNew.lssAddress())));
           		vectorA.addElement(new Integer(rankNew.lssAddress()));
           		vectorA.addElement(rankNew.rankName().trim());
           		// Stores the corrected DDM count of the new rank, not the reported one.
           		vectorA.addElement(new Integer((short)ndNumDDM)); // Update with rsRankstats NBRDDMinArray
           		vectorA.addElement(dateB);
           		vectorA.addElement(timeB);
           		vectorA.addElement(dateE);
			   		vectorA.addElement(timeE);
           		vectorA.addElement(new Integer(IORead));
           		vectorA.addElement(new Integer(IOWrite));
           		vectorA.addElement(new Integer(RTRead));
           		vectorA.addElement(new Integer(RTWrite));
           		vectorA.addElement(new Integer(IORavg));
           		vectorA.addElement(new Integer(MSRavg));
           		vectorA.addElement(new Integer(RBTavg));
           		vectorA.addElement(new Integer(WBTavg));

				double x;
	       		// Device utilization is derived only when a cache-to-disk sum exists for the
	       		// array; a fraction of 0.37 is stored as 37, and the -1.0 marker becomes -100.
	       		if (cache2DiskRank >= 0L) {  
				   x = getRankDevUtil(cache2DiskRank, timeDiff, IOWrite, ndNumDDM, RTWrite, RTRead);
	       		} else {
				   x = -1.0;
			   System.out.println(" TaskID: " + taskID + " Cache to disk stats not available.  Device Utilization not derived." );
	       		}
				vectorA.addElement(new Integer((int)Math.round(x*100.0))); // lets store this as a percentage
	       		vectorA.addElement(new Integer((short)intervalInSeconds));
	       		vectorA.addElement(new Integer((short)intervalInHours));
            // P_OWNER is always written as -1.
            vectorA.addElement(new Integer((short)-1));


			// Check against VPCFG to see if data collected is a subset of existing configured items
				
				lss_la = new Integer(rankNew.lssAddress());
				// P_COMM is chosen by the first failing lookup: cluster table, then array table,
				// otherwise 0.
				arrayHashLocalKey   = new String(lss_la.toString().trim() + rankNew.rankName().trim());
				    
	      		if (!clusterNumberHash.containsKey(lss_la))
	   	  			communicate = LSS_HAS_NO_CLUSTER;  // cluster name is unknown.
			   
               	else if (!arrayHash.containsKey(arrayHashLocalKey)) 
	   	  			communicate = ARRAY_HAS_NO_LSS;	   
		
	       		else
	    			communicate = RECORD_COVERED_BY_CONFIG;
				
				vectorA.addElement(new Integer((short)communicate));

			try {
	    					// A failed insert sets 14 but the loop goes on with the remaining
	    					// ranks, so one bad row does not stop the others.
	    					perfDB.dbInsert(ivpcrk, vectorA);
	    					messageWriter.trace("VSXPCalculator.inserted.VPCRK", new Object[] {new Integer(i)});
	
						} catch (DBException e) {
	    					
                            System.out.println("DBException inserting into VPCRK.  TaskID: " + taskID + " cluster name: " + clusterName);
                                System.out.println("DB error occurred for lss: "+rankNew.lssAddress()+" and array id: "+rankNew.rankName());
                            System.out.println("Error: rsRankStats#" + i + ": dbInsert-DBException "+e.getMessage());	      			
                            messageWriter.writeException(e);
	      			iReturn = 14;
	       		}
			}
				 
                } else {
                messageWriter.writeMsg("VSXPCalculator.mismatch.rankhw",
						 new Object[] {new Integer(i), new Integer(rankNew.lssAddress()), new Integer(rankOld.lssAddress()), 
								rankNew.rankName(), rankOld.rankName(), new Integer(rankNew.numberOfDDMs()), new Integer(rankOld.numberOfDDMs())});                
	    }
       } // if rank information available
      } // for loop on ranks

	  messageWriter.traceExit(getClass().getName() + ".extractCalculateRank");            

	  return iReturn;
      
  }
    
  /**
   * calculates the difference of two counters when the new counter has wrapped around
   */
   private long wrapUpCalculation(long nCounter, long oCounter) {
      
      long calc;
      
       messageWriter.traceEntry(this.getClass().getName() + ".wrapUpCalculation");

      // Rebuilds the delta of a 32-bit unsigned counter: for old 4294967000 and new 100 the terms
      // are -2147483352 and 2147483748, giving 396, which equals 4294967296 - 4294967000 + 100.
      calc = (MAX_SIGNED_INT + 1 - oCounter) + (MAX_SIGNED_INT + 1 + nCounter);
      
      // Sanity check of the wrap around result
      if (calc > MAX_SIGNED_INT || calc < 0) {
          // A result outside 0 to MAX_SIGNED_INT falls back to the new counter itself; for old 90
          // and new 10 the sum is far above the limit, so 10 is returned.
          calc = nCounter;
      }
      
       messageWriter.trace("VSXPCalculator.wrapUp", new Object[] {new Long(nCounter), new Long(oCounter), new Long (calc)});
       messageWriter.traceExit(this.getClass().getName() + ".wrapUpCalculation");

       return calc;
   }
  
  /**
   * Computes per-volume deltas and ratios from each pair of cache stats and inserts one VPCCH row
   * per matched volume; returns 0, or 17 when any insert failed.
   */
  private int extractCalculateCache(rsInfoVector cacheVNew, rsInfoVector cacheVOld) throws IOException {
		
      long nIORead,      nIOWrite,     sIORead,       sIOWrite;
      long nIOHRead,     nIOHWrite,    sIOHRead,      sIOHWrite;
      long valueOne=0, valueTwo=0, valueThree=0;

      long timeDiff                    = 0L; // how far apart two collection arrivals are
      long lastTIndicator              = 0L;
      long timeIndicator               = 0L;
      int timeDiffSeconds              = 0;
      int lastIntervalInHours          = 0;
      int intervalInHours              = 0;
      rsCacheStats csOld               = null;
      rsCacheStats csNew               = null;
 	  int iReturn                      = 0;
 	  String timeZone                  = "";
 	  VSXTimeZoneAdjust adjust = new VSXTimeZoneAdjust();
 	  // Suppresses repeated unknown-LSS messages while consecutive volumes share the same LSS; the
 	  // console line is still printed for every volume.
 	  int lastLss2Warning               = -1;
 	  
	  int i = 0;
      messageWriter.traceEntry(getClass().getName() + ".extractCalculateCache");
		
      for (i = 0; i < cacheVNew.size(); i++) {
   	
			  csNew               = (rsCacheStats) cacheVNew.elementAt(i);
			  csOld               = (rsCacheStats) cacheVOld.elementAt(i);
		  
			  // skip if lss#, rank name and vol don't all match
			  if ((csOld.lssAddress() == csNew.lssAddress()) && (csOld.volumeNumber() == csNew.volumeNumber()) && (csOld.rankName().compareTo(csNew.rankName()) == 0)) {
				 
				// Volumes without cache data in either snapshot are skipped with a console line
				// only.
				if ( (csOld.isCacheAvailable() && csNew.isCacheAvailable()) ) {
					messageWriter.trace("VSXPCalculator.cache.info", new Object[] {new Integer(i), new Integer(csNew.lssAddress()), csNew.rankName(), new Integer(csNew.volumeNumber())});
					
					timeDiff = 0L;
					// Raw timestamps fill the row's interval bounds and timeDiff without time zone
					// conversion.
					if (shark_silvertip) { // do NOT adjust TZ
						shark_timeZone = csNew.getStimeZone();
						startTime = csOld.timeStamp();
	        			endTime = csNew.timeStamp();
					    dateB2 = new Date(csOld.timeStamp().getTime());
					    timeB2 = new Time(csOld.timeStamp().getTime());
					    dateE2 = new Date(csNew.timeStamp().getTime());
					    timeE2 = new Time(csNew.timeStamp().getTime());
        				timeDiff  = (endTime.getTime() - startTime.getTime())/1000;
        		    	if (i == 0) System.err.println("VSXPCalculator: extractCalculateCache TZ Silvertip do not adjust");

					} else {
		
				  		timeZone = csNew.getStimeZone();
				  		shark_timeZone = timeZone;
				  		startTime = csOld.timeStamp();
				  		endTime = csNew.timeStamp();
	    				// Timestamps are converted with VSXTimeZoneAdjust using the time zone
	    				// string reported by the new volume before the bounds and difference are
	    				// taken.
	    				startTime = adjust.getAsDate(startTime,timeZone); 
	        			endTime = adjust.getAsDate(endTime,timeZone); 
	    				dateB2 = new Date(startTime.getTime());
	        			timeB2 = new Time(startTime.getTime());
	        			dateE2 = new Date(endTime.getTime());
	    				timeE2 = new Time(endTime.getTime());
	    				timeDiff  = (endTime.getTime() - startTime.getTime())/1000;
	    		    	if (i == 0) System.err.println("VSXPCalculator: extractCalculateCache TZ adjust NOT Silvertip strTZ=" +timeZone+" startTime0="+csOld.timeStamp()+ " ** After adjust startTime= " + startTime);
					}

	    			timeDiffSeconds = (int)timeDiff;
		
					// getTimeInHour is reused when start and end equal those of the previous
					// volume, which holds for volumes of one snapshot sharing timestamps;
					// timeIndicator is updated after each row for this test.
					if ((startTime.getTime() == lastTIndicator) &&
	    				(endTime.getTime() == timeIndicator))
	      				intervalInHours = lastIntervalInHours;

					else {
	  					intervalInHours = getTimeInHour(startTime, endTime, timeDiff); // returns as percentage *100
	  		
	  					lastIntervalInHours = intervalInHours;
	  					lastTIndicator = startTime.getTime();
	 				 }
		
					timeIndicator = endTime.getTime();           
		
					rsReadWrite nReqOld = csOld.normalIO().ioRequests();
					rsReadWrite nReqNew = csNew.normalIO().ioRequests();
					rsReadWrite nHitOld = csOld.normalIO().cacheHits();
					rsReadWrite nHitNew = csNew.normalIO().cacheHits();
		
					// Every counter follows the same rule: the plain difference when the new value
					// is not smaller, otherwise wrapUpCalculation.
					if (nReqNew.read() >= nReqOld.read()) {
						nIORead = nReqNew.read() - nReqOld.read();
						nIORequestRead = (int)nIORead;
					} else {
						nIORead = wrapUpCalculation(nReqNew.read(), nReqOld.read());
						nIORequestRead = (int)nIORead;
					}
		
					// set the write values
					if (nReqNew.write() >= nReqOld.write()) {
						nIOWrite = nReqNew.write() - nReqOld.write();
						nIORequestWrite = (int)nIOWrite;
					} else {
						nIOWrite = wrapUpCalculation(nReqNew.write(), nReqOld.write());
						nIORequestWrite = (int)nIOWrite;
					}
		
					if (nHitNew.read() >= nHitOld.read()) {
						nIOHRead = nHitNew.read() - nHitOld.read();
						nIOCacheHitRead = (int)nIOHRead;
		     				
					} else {
						nIOHRead = wrapUpCalculation(nHitNew.read(), nHitOld.read());
						nIOCacheHitRead = (int)nIOHRead;
					}
		
					if (nHitNew.write() >= nHitOld.write()) {
						nIOHWrite = nHitNew.write() - nHitOld.write();
						nIOCacheHitWrite = (int)nIOHWrite;
					} else {
						nIOHWrite = wrapUpCalculation(nHitNew.write(), nHitOld.write());
						nIOCacheHitWrite = (int)nIOHWrite;
					}
		
					messageWriter.trace("VSXPCalculator.nIOR.input", new Object[] {new Long(nReqNew.read()), new Long(nReqOld.read()), new Long(nReqNew.write()),  new Long(nReqOld.write())});
					messageWriter.trace("VSXPCalculator.nIOCH.input", new Object[] {new Long(nHitNew.read()), new Long(nHitOld.read()), new Long(nHitNew.write()),  new Long(nHitOld.write())});
					messageWriter.trace("VSXPCalculator.nIO.output", new Object[] {new Long(nIORequestRead),new Long(nIORequestWrite),new Long(nIOCacheHitRead),new Long(nIOCacheHitWrite)});
		
					rsReadWrite sReqOld = csOld.sequentialIO().ioRequests();
					rsReadWrite sReqNew = csNew.sequentialIO().ioRequests();
					rsReadWrite sHitOld = csOld.sequentialIO().cacheHits();
					rsReadWrite sHitNew = csNew.sequentialIO().cacheHits();
		
					if (sReqNew.read() >= sReqOld.read()) {
						sIORead = sReqNew.read() - sReqOld.read();
						sIORequestRead = (int)sIORead;
					} else {
						sIORead = wrapUpCalculation(sReqNew.read(), sReqOld.read());
						sIORequestRead = (int)sIORead;
					}
		
					// set the write values
					if (sReqNew.write() >= sReqOld.write()) {
						sIOWrite = sReqNew.write() - sReqOld.write();
						sIORequestWrite = (int)sIOWrite;
					} else {
						sIOWrite = wrapUpCalculation(sReqNew.write(), sReqOld.write());
						sIORequestWrite = (int)sIOWrite;
					}
		
					if (sHitNew.read() >= sHitOld.read()) {
						sIOHRead = sHitNew.read() - sHitOld.read();
						sIOCacheHitRead = (int)sIOHRead;
					} else {
						sIOHRead = wrapUpCalculation(sHitNew.read(), sHitOld.read());
						sIOCacheHitRead = (int)sIOHRead;
					}
		
					if (sHitNew.write() >= sHitOld.write()) {
						sIOHWrite = sHitNew.write() - sHitOld.write();
						sIOCacheHitWrite = (int)sIOHWrite;
					} else {
						sIOHWrite = wrapUpCalculation(sHitNew.write(), sHitOld.write());
						sIOCacheHitWrite = (int)sIOHWrite;
					}
		
					messageWriter.trace("VSXPCalculator.sIOR.input", new Object[] {new Long(sReqNew.read()), new Long(sReqOld.read()), new Long(sReqNew.write()),  new Long(sReqOld.write())});
					messageWriter.trace("VSXPCalculator.sIOCH.input", new Object[] {new Long(sHitNew.read()), new Long(sHitOld.read()), new Long(sHitNew.write()),  new Long(sHitOld.write())});
					messageWriter.trace("VSXPCalculator.sIO.output", new Object[] {new Long(sIORequestRead),new Long(sIORequestWrite),new Long(sIOCacheHitRead),new Long(sIOCacheHitWrite)});
		
				// Hit ratios combine normal and sequential traffic; for example 200 normal plus 50
				// sequential reads with 150 plus 25 hits give 175 / 250 = 70 percent.
				if ((nIORead + sIORead) > 0)
			  		readHitRatioAvg = (int) Math.round((double)(nIOHRead+sIOHRead)/(double)(nIORead+sIORead) * 100);
				else
			  		readHitRatioAvg = 0;
		
				if ((nIOWrite + sIOWrite) > 0)
			  		writeHitRatioAvg = (int) Math.round((double)(nIOHWrite+sIOHWrite)/(double)(nIOWrite+sIOWrite) * 100); 
				else 
			  		writeHitRatioAvg = 0;
		
				if ((nIORead + sIORead + nIOWrite + sIOWrite) > 0)
			  		overallIOHitRatioAvg = (int) Math.round((double)(nIOHRead+sIOHRead+nIOHWrite+sIOHWrite)/(double)(nIORead+sIORead+nIOWrite+sIOWrite) * 100);
				else
			  		overallIOHitRatioAvg = 0;
		
				// The int fields hold the same deltas as nIORead and nIOWrite, so the guard
				// matches the divisor.
				if (nIORequestRead + nIORequestWrite > 0)
			  		normalIOHitRatioAvg = (int) Math.round((double)(nIOHRead+nIOHWrite)/(double)(nIORead+nIOWrite) * 100);
				else 
			  		normalIOHitRatioAvg = 0;
		
				if ((sIORead + sIOWrite) > 0)
			  		seqIOHitRatioAvg = (int) Math.round((double)(sIOHRead+sIOHWrite)/(double)(sIORead+sIOWrite) * 100);
				else 
			  		seqIOHitRatioAvg = 0;		
		
				messageWriter.trace("VSXPCalculator.HitRatioAvg", new Object[] {new Integer(readHitRatioAvg), new Integer(writeHitRatioAvg), new Integer(overallIOHitRatioAvg), new Integer(normalIOHitRatioAvg), new Integer(seqIOHitRatioAvg) });
		
				// Disk-to-cache, sequential disk-to-cache and cache-to-disk deltas; the
				// cache-to-disk value is what getALLCacheToDiskSums later sums per array.
				if (csNew.dtcOps() >= csOld.dtcOps()) {
			  		disk2Cache = (int) (csNew.dtcOps() - csOld.dtcOps());
				} else {
			 		disk2Cache = (int) wrapUpCalculation(csNew.dtcOps(), csOld.dtcOps());
				}
		
				if (csNew.dtcSequentialOps() >= csOld.dtcSequentialOps()) {		  
			 		seqDisk2Cache = (int) (csNew.dtcSequentialOps() - csOld.dtcSequentialOps());
				} else {
			 		seqDisk2Cache = (int) wrapUpCalculation(csNew.dtcSequentialOps(), csOld.dtcSequentialOps());
				}
		
				if (csNew.ctdOps() >= csOld.ctdOps()) {		  
			  		cache2Disk = (int) (csNew.ctdOps() - csOld.ctdOps());
				} else {
			  		cache2Disk = (int) wrapUpCalculation(csNew.ctdOps(), csOld.ctdOps());
				}
		
				messageWriter.trace("VSXPCalculator.D2C", new Object[] {new Long(csNew.dtcOps()), new Long(csOld.dtcOps()), new Long(disk2Cache)});
				messageWriter.trace("VSXPCalculator.seqD2C", new Object[] {new Long(csNew.dtcSequentialOps()), new Long(csOld.dtcSequentialOps()), new Long(seqDisk2Cache)});
				messageWriter.trace("VSXPCalculator.C2D", new Object[] {new Long(csNew.ctdOps()), new Long(csOld.ctdOps()), new Long(cache2Disk)});

				// Record mode read cache hits are the operation delta minus the miss delta; 400
				// operations with 100 misses give 300 hits and a ratio of 75 percent.
				if (csNew.rmrOps() >= csOld.rmrOps()) {
			  		valueTwo = csNew.rmrOps() - csOld.rmrOps();
					recordModeReadIO = (int)valueTwo;
				} else {
			  		valueTwo = wrapUpCalculation(csNew.rmrOps(), csOld.rmrOps());
					recordModeReadIO = (int)valueTwo;
				}

				if (csNew.rcrMisses() >= csOld.rcrMisses()) { 
					valueOne = csNew.rcrMisses() - csOld.rcrMisses();
					recordModeReadCacheHit = (int)(valueTwo-valueOne);
				} else { 
					valueOne = wrapUpCalculation(csNew.rcrMisses(), csOld.rcrMisses());
					recordModeReadCacheHit = (int)(valueTwo-valueOne);
				}
			
				if (recordModeReadIO > 0) 
			  		recordModeReadCacheHitRatioAvg = (int)(Math.round((double)recordModeReadCacheHit / recordModeReadIO * 100.0));
				else
					recordModeReadCacheHitRatioAvg = 0;

				messageWriter.trace("VSXPCalculator.rmr.input", new Object[] {new Long(csNew.rmrOps()), new Long(csOld.rmrOps()),new Long(csNew.rcrMisses()),new Long(csOld.rcrMisses())});
				messageWriter.trace("VSXPCalculator.rmr.output", new Object[] {new Long(recordModeReadIO),new Long(valueOne),new Long(recordModeReadCacheHit),new Integer(recordModeReadCacheHitRatioAvg)});

				// The fast write total adds normal and sequential fast write operations; 80 plus
				// 20 gives 100.
				if (csNew.dfwOps() >= csOld.dfwOps()) {
			 		valueOne = csNew.dfwOps() - csOld.dfwOps();
				} 
				else { 
			 		valueOne = wrapUpCalculation(csNew.dfwOps(), csOld.dfwOps());
				}
		
				if (csNew.dfwSequentialOps() >= csOld.dfwSequentialOps()) {
					valueTwo = csNew.dfwSequentialOps() - csOld.dfwSequentialOps();
				} 
				else {
					valueTwo = wrapUpCalculation(csNew.dfwSequentialOps(), csOld.dfwSequentialOps());
				}

				valueThree = valueOne + valueTwo;
          			diskFastWriteIORequest = (int)valueThree;

				// valueOne is reused for the delayed delta, so the ratio below is delayed over
				// total; 5 delayed out of 100 gives 5 percent.
				if (csNew.dfwDelayedOps() >= csOld.dfwDelayedOps()) {
					valueOne = csNew.dfwDelayedOps() - csOld.dfwDelayedOps();
					diskFastWriteDelayed = (int)valueOne;
				} 
				else {
					valueOne = wrapUpCalculation(csNew.dfwDelayedOps(), csOld.dfwDelayedOps());
					diskFastWriteDelayed = (int)valueOne;
				}

				if (diskFastWriteIORequest > 0)
					dfwByPassCacheAvg = (int)Math.round((double)valueOne / valueThree * 100.0);
				else
					dfwByPassCacheAvg = 0;

				messageWriter.trace("VSXPCalculator.dfw.input", new Object[] {new Long(csNew.dfwOps()), new Long(csOld.dfwOps()),new Long(csNew.dfwSequentialOps()),new Long(csOld.dfwSequentialOps()),new Long(csNew.dfwDelayedOps()),new Long(csOld.dfwDelayedOps()) });			
		
				// insert record into VPCCH

				if (clusterNumberHash.get(new Integer(csNew.lssAddress())) == null) {
					 	System.out.println(" Invalid cluster number for lss address: " + csNew.lssAddress() + " record for volume no. " + csNew.volumeNumber() + " cannot be saved." );
						if (lastLss2Warning != csNew.lssAddress())
                        {
                          messageWriter.writeMsg("VSXPCalculator.unknown.lss", new Object[] {
						 		new Integer(csNew.lssAddress()), machineSN.trim()});
                           lastLss2Warning = csNew.lssAddress();
                        } //if
				} else {
					 Vector vec2 = new Vector(35);
					 vec2.addElement(new Integer(taskID));
					 vec2.addElement(pcIndex);
					 vec2.addElement(machineSN.trim());
					 vec2.addElement(clusterNumberHash.get(new Integer(csNew.lssAddress())));
					 vec2.addElement(new Integer(csNew.lssAddress()));
					 vec2.addElement(csNew.rankName().trim());
					 vec2.addElement(new Integer(csNew.volumeNumber()));
					 vec2.addElement(dateB2);
					 vec2.addElement(timeB2);
					 vec2.addElement(dateE2);
					 vec2.addElement(timeE2);
					 vec2.addElement(new Integer(nIORequestRead));
					 vec2.addElement(new Integer(nIORequestWrite));
					 vec2.addElement(new Integer(nIOCacheHitRead));
					 vec2.addElement(new Integer(nIOCacheHitWrite));
					 vec2.addElement(new Integer(sIORequestRead));
					 vec2.addElement(new Integer(sIORequestWrite));
					 vec2.addElement(new Integer(sIOCacheHitRead));
					 vec2.addElement(new Integer(sIOCacheHitWrite));
					 vec2.addElement(new Integer(disk2Cache));
					 vec2.addElement(new Integer(seqDisk2Cache));
					 vec2.addElement(new Integer(cache2Disk));
					 // Ratios are narrowed to short before boxing; their values lie between 0 and
					 // 100 when the hits do not exceed the requests.
					 vec2.addElement(new Integer((short)readHitRatioAvg));
					 vec2.addElement(new Integer((short)writeHitRatioAvg));
					 vec2.addElement(new Integer((short)overallIOHitRatioAvg));
					 vec2.addElement(new Integer((short)seqIOHitRatioAvg));
					 vec2.addElement(new Integer((short)normalIOHitRatioAvg));
					 vec2.addElement(new Integer(recordModeReadIO));
					 vec2.addElement(new Integer(recordModeReadCacheHit));
					 vec2.addElement(new Integer((short)recordModeReadCacheHitRatioAvg));
					 vec2.addElement(new Integer(diskFastWriteIORequest));
					 vec2.addElement(new Integer(diskFastWriteDelayed));
					 vec2.addElement(new Integer((short)dfwByPassCacheAvg));
					 vec2.addElement(new Integer((short)timeDiffSeconds)); 
					 vec2.addElement(new Integer((short)intervalInHours)); 
				  	vec2.addElement(new Integer((short)-1)); 
		    		
				  	// determine the value of the communicate field before inserting the record
					
					lss_la = new Integer(csNew.lssAddress());
					arrayHashLocalKey   = new String(lss_la.toString().trim() + csNew.rankName().trim());
					volumeHashLocalKey  = new String(lss_la.toString().trim() + csNew.volumeNumber());
					volumeHashLocalKey = volumeHashLocalKey.trim();
					    
		      			if (!clusterNumberHash.containsKey(lss_la)) { 
		   	  				communicate = LSS_HAS_NO_CLUSTER;
		      			} else if (!arrayHash.containsKey(arrayHashLocalKey)) {
                  			communicate = ARRAY_HAS_NO_LSS;	   

					} else if (!volumeHash.containsKey(volumeHashLocalKey)) {
						communicate = VOLUME_HAS_NO_LSS;
					} else {
		    				// has record ... get communicate=0
		    				communicate = RECORD_COVERED_BY_CONFIG;
					}
			
					vec2.addElement(new Integer((short)communicate));
					
					//***********************************************************************************
					// Insert into VPCCH
					//***********************************************************************************

					try {
							// A failed insert sets 17 and the loop continues with the next volume.
							perfDB.dbInsert(ivpcch, vec2);
							messageWriter.trace("VSXPCalculator.inserted.VPCCH", new Object[] {new Integer(i)});
						} catch (DBException e) {
                                System.out.println("DBException insert VPCCH.  TaskID: " + taskID + " cluster name: " + clusterName);
                                System.out.println("Extract Cache DB error:  taskID: "+taskID + " pc index: " + pcIndex + " mach SN: "+machineSN+" cluster: "+vec2.elementAt(3)+" lss la: "+vec2.elementAt(4)+" array id: "+vec2.elementAt(5)+" vol no : "+vec2.elementAt(6)+" date b : "+dateB2.toString()+" time b : "+timeB2.toString()+" Normal Read IOs    : "+nIORequestRead+" cache to disk: "+cache2Disk);
                                System.out.println("Error: Extract Cache dbInsert-DBException " +e.getMessage());
	      				messageWriter.writeException(e);
	      				iReturn = 17;
	       			}
				}
		
        		} else {
					System.out.println(" TaskID: " + taskID + "  Cache information is not available");

				}
			} else { // mismatched disk hard ware
				messageWriter.writeMsg("VSXPCalculator.mismatch.cachehw", new Object[] {new Integer(i), new Integer(csNew.lssAddress()), new Integer(csOld.lssAddress()), 
												csNew.rankName(), csOld.rankName(), new Integer(csNew.volumeNumber()), new Integer(csOld.volumeNumber())});
			} 
		} // for loop on cache stats (each snapshot)

	messageWriter.traceExit(getClass().getName() + ".extractCalculateCache");
		
	return iReturn;
      
  }

   /**
    * Reads the distinct LSS and cluster number pairs of this task and machine from VPCFG into an
    * LSS-to-cluster map; when one LSS appears with two clusters, the later row wins. An empty or
    * missing result throws, which writeObj turns into return code 3.
    */
   private Hashtable getClusterHashtable(Database db, String machSN) throws DBException, Exception {

	      int i;

        Vector perfQTableNames = new Vector(1);

      	Vector perfQColumns = new Vector(2);

      	Vector perfQWhereClauseColumns = new Vector(2);
      	Vector perfQWhereClauseValues = new Vector(2);

        Vector resultvec = null;

      	try {

         	Hashtable returnTable = new Hashtable();

	 		perfQTableNames.addElement(DB_VPCFG_TABLE);
	 		perfQColumns.addElement("DISTINCT M_LSS_LA");
        	perfQColumns.addElement("M_CLUSTER_N");


	 		perfQWhereClauseColumns.addElement("P_TASK");
         	perfQWhereClauseColumns.addElement("M_MACH_SN");


        	perfQWhereClauseValues.addElement(new Integer(taskID));
        	perfQWhereClauseValues.addElement(machSN);

        	resultvec = db.dbQuery(perfQTableNames,
             		      perfQColumns,
             		      perfQWhereClauseColumns,
             		      null,
             		      perfQWhereClauseValues);

	 		// The query vectors are cleared after use; they are local and not reused.
	 		perfQTableNames.removeAllElements();
	 		perfQColumns.removeAllElements();
	 		perfQWhereClauseColumns.removeAllElements();
     		perfQWhereClauseValues.removeAllElements();

        	if (resultvec != null && resultvec.size() > 0) {
            	Integer ik = null;
				Integer iv = null;
				int endPos = resultvec.size();
                for (i = 0; i < endPos; i++) {
                    // Columns come back in select order: the LSS address as Integer, then the
                    // cluster number as Integer.
                    ik = (Integer) ((Vector) resultvec.elementAt(i)).elementAt(0);
                    iv = (Integer) ((Vector) resultvec.elementAt(i)).elementAt(1);

                    returnTable.put(ik,iv);
                }
                return returnTable;

			} else {
               System.out.println("getClusterHashtable:  VPCFG is empty or corrupted.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw new Exception ("VPCFG table is empty or corrupted!");
	    	}
		}catch (DBException e) {
               System.out.println("DBException: getClusterHashtable:  VPCFG.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
  		}
  		catch (Exception e) {
               System.out.println("Exception: getClusterHashtable:  VPCFG.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
  		}

   }


    /**
     * Reads the distinct LSS and array id pairs of this task and machine from VPCFG; each key maps
     * to its row position, 0 to one less than the row count, which indexes the array built by
     * getALLCacheToDiskSums. An empty or missing result throws.
     */
    private Hashtable getArrayHashtable(Database db, String machSn) throws DBException, Exception {
	      int i;
       
	      Vector perfQTableNames = new Vector(1);
	
          Vector perfQColumns = new Vector(2);

           Vector perfQWhereClauseColumns = new Vector(2);
           Vector perfQWhereClauseValues = new Vector(2);

           Vector resultvec = null;

           String indexKey = null;

           try {

           Hashtable returnTable = new Hashtable();

	   		perfQTableNames.addElement(DB_VPCFG_TABLE);
	   		perfQColumns.addElement("DISTINCT M_LSS_LA");
           	perfQColumns.addElement("M_ARRAY_ID");

           	perfQWhereClauseColumns.addElement("P_TASK");
           	perfQWhereClauseColumns.addElement("M_MACH_SN");

           	perfQWhereClauseValues.addElement(new Integer(taskID));
           	perfQWhereClauseValues.addElement(machSn);



           	resultvec = db.dbQuery(perfQTableNames,
                    	      perfQColumns,
             		      	  perfQWhereClauseColumns,
                    	      null,
                    	      perfQWhereClauseValues);

	   		perfQTableNames.removeAllElements();
	   		perfQColumns.removeAllElements();
	   		perfQWhereClauseColumns.removeAllElements();
       		perfQWhereClauseValues.removeAllElements();

           	if (resultvec != null && resultvec.size() > 0) {
               	Integer ik = null;
               	String iv = null;
				int endPos = resultvec.size();
               	for (i = 0; i < endPos; i++) {
                   	ik = (Integer) ((Vector) resultvec.elementAt(i)).elementAt(0);
                   	iv = (String) ((Vector) resultvec.elementAt(i)).elementAt(1);                 
					// The LSS address text joined with the trimmed array id, the same form
					// extractCalculateRank and extractCalculateCache build.
					indexKey = new String(ik.toString().trim() + iv.trim());
					returnTable.put(indexKey, new Integer(i));
			   }
	    	   return returnTable;
		   } else {
               System.out.println("getArrayHashtable:  VPCFG is empty or corrupted.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw new Exception ("VPCFG table is empty or corrupted!");
	       }
       	   }catch (DBException e) {
               System.out.println("DBException: getArrayHashtable:  VPCFG.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
      	   }
      	   catch (Exception e) {
               System.out.println("Exception: getArrayHashtable:  VPCFG.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
		   }
    }

	
    /**
     * Reads the distinct LSS and volume number pairs of this task and machine from VPVOL; only the
     * keys are used later, to set P_COMM of cache rows. An empty or missing result throws, so
     * writeObj stops with return code 3.
     */
    private Hashtable getVolumeHashtable(Database db, String machSn) throws DBException,Exception {
	  
	 int i;
	      
	 Vector perfQTableNames = new Vector(1);
	
         Vector perfQColumns = new Vector(2);

         Vector perfQWhereClauseColumns = new Vector(2);
         Vector perfQWhereClauseValues = new Vector(2);

         Vector resultvec = null;

         String indexKey = null;

         try {

         Hashtable returnTable = new Hashtable();

	 	 perfQTableNames.addElement(DB_VPVOL_TABLE);
	 	 perfQColumns.addElement("DISTINCT M_LSS_LA");
         perfQColumns.addElement("M_VOL_NUM");

         perfQWhereClauseColumns.addElement("P_TASK");
         perfQWhereClauseColumns.addElement("M_MACH_SN");

         perfQWhereClauseValues.addElement(new Integer(taskID));
         perfQWhereClauseValues.addElement(machSn);

         resultvec = db.dbQuery(perfQTableNames,
                      perfQColumns,
             		  perfQWhereClauseColumns,
                      null,
                      perfQWhereClauseValues);

	 	 perfQTableNames.removeAllElements();
	 	 perfQColumns.removeAllElements();
	 	 perfQWhereClauseColumns.removeAllElements();
     	 perfQWhereClauseValues.removeAllElements();

         if (resultvec != null && resultvec.size() > 0) {
               Integer ik = null;
               Integer iv = null;

			   int endPos = resultvec.size();
               for (i = 0; i < endPos; i++) {
                   ik = (Integer) ((Vector) resultvec.elementAt(i)).elementAt(0);
                   iv = (Integer) ((Vector) resultvec.elementAt(i)).elementAt(1);
                   // Both parts are Integers joined as text, for example LSS 17 and volume 5 give
                   // "175".
                   indexKey = new String(ik.toString().trim() + iv.toString().trim());
           			returnTable.put(indexKey, new Integer(i));
			   }

               return returnTable;

		} else {
	        System.out.println("getVolumeHashtable:  VPVOL is empty or corrupted.  TaskID: " + taskID + " cluster name: " + clusterName);
            throw new Exception ("VPVOL table is empty or corrupted!");
	    }
	}catch (DBException e) {
               System.out.println("DBException: getVolumeHashtable:  VPVOL.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
  		}
  		catch (Exception e) {
               System.out.println("Exception: getVolumeHashtable:  VPVOL.  TaskID: " + taskID + " cluster name: " + clusterName);
               throw e;
  		}

  }
  
  /**
   * calculates the device utilization of a rank; returns -1 if the result exceeds 1.0
   */
  private double getRankDevUtil(long phyTrks, long intervalInSeconds, int IOWrites, 
                int numDDMs, int RTWrite, int RTRead ) {

        // Returns 0.0 when the interval, the cache-to-disk sum or the response-time sum is not
        // positive.
        double util = 0.0;
        long phyWrites = 0L;

        if ((intervalInSeconds > 0) && (phyTrks > 0) && ((RTWrite+RTRead) > 0)) {
                // Physical writes are the cache-to-disk count above the host writes, spread over
                // the DDM count minus 2; 1000 tracks, 400 writes and 8 DDMs give 600 / 6 = 100.
                // With 2 DDMs or fewer this stays 0.
                if (numDDMs > 2)
                        phyWrites = (phyTrks - IOWrites) / (numDDMs - 2);
                // Fewer destaged tracks than host writes forces 0.
                if (phyTrks < IOWrites)
                        phyWrites = 0;
                if (phyWrites < 0) {
                        System.out.println("**** Pcalc:  stride writes < 0 ****");
                        phyWrites = 0;
                }

                // The utilization formula itself lives in VSXRollupArray.deviceUtilitzation.
                util = VSXRollupArray.deviceUtilitzation(intervalInSeconds, numDDMs,
                                                         RTRead, RTWrite, IOWrites, phyWrites);

                // A result above 1.0 is replaced by -1.0, which extractCalculateRank stores as
                // -100.
                if (util > 1) {
                        System.out.println("**** Pcalc:  dev util > 1.0 , reason unknown****." +
                                           "  Changing value to -1" );
                        util = -1.0;
                }
        }
        return util;
  }

   
  private long[] getALLCacheToDiskSums(Hashtable htArray, Database db, String machSn) {

          int i;
          Vector vecResults = null;
          Vector perfQTableNames = new Vector(1);

          Integer ik = null;
          String iv = null;
          Double id  = null;

          int endPos = htArray.size();
          // One slot per arrayHash entry, each starting at -1 so arrays without a sum keep the
          // marker.
          long calc[] = new long[endPos];
          String indexKey = null;
          long cache2DiskOp = -1L;

          for (i=0; i<endPos; i++) { calc[i] = -1L; }

          try {

	    	perfQTableNames.addElement(DB_VPCCH_TABLE);
	
            // Selects only this task's, this machine's and this arrival's VPCCH rows, grouped per
            // LSS and array id; single quotes in the serial are doubled before it is put into the
            // text.
            String perfQ = "WHERE P_TASK = " 
              	      + new Integer(taskID) + " AND M_MACH_SN = '"
              	      + (machSn == null ? null : machSn.replace("'", "''"))
              	      + "' AND PC_INDEX =" + pcIndex + " GROUP BY M_LSS_LA,M_ARRAY_ID for read only ";
	
            vecResults = db.dbQuery(perfQTableNames,
                                          vpcchQueryColumnList,
                                          perfQ);

           	  perfQTableNames.removeAllElements();

            if (vecResults != null && vecResults.size() > 0) {

               	for (i = 0; i < vecResults.size(); i++) {
                   	ik = (Integer) ((Vector) vecResults.elementAt(i)).elementAt(0);
                   	iv = (String)  ((Vector) vecResults.elementAt(i)).elementAt(1);
                   	id = (Double)  ((Vector) vecResults.elementAt(i)).elementAt(2);
                   	// The DOUBLE sum from the query is rounded to the nearest long.
                   	cache2DiskOp = Math.round(id.doubleValue());	    
                   	indexKey = new String(ik.toString().trim() + iv.trim());

		    	 	Integer indexInt = (Integer)htArray.get(indexKey);

		    	 	// A pair present in VPCCH but not in VPCFG is reported and its sum dropped.
		    	 	if (indexInt == null) {
							System.out.println(" TaskID: " + taskID + " Warning:  no index found for key : " + indexKey 
                                       				    + " during getAllCacheToDiskSums." ); 
		    	 	} else {
		    	 		calc[indexInt.intValue()] = cache2DiskOp;
		    	 	}

			}

		}
	
	  } catch (DBException e) { 
				// Query failures are only printed; the array is returned with -1 in every slot not
				// yet filled, so device utilization is skipped for those ranks.
				System.out.println("DB Exception encountered in getAllCacheToDiskSums for pc index: " + pcIndex + " TaskID: " + taskID);	  
	  } catch (Exception e) {
	  		System.out.println("Exception encountered in getAllCacheToDiskSums for pc index: " + pcIndex + " TaskID: " + taskID);	  
	  }

	  return calc;
  }
   
  /**
   * calculates the share of a PC period that falls into its starting hour, in percent.
   * returns 100 if the period starts and ends in the same hour.
   */
  private int getTimeInHour(java.util.Date startTime, java.util.Date endTime, long totalTime) 
  {

    	    int timeInHour = 0;

    		calStart.setTime( startTime );
 			calStop.setTime( endTime);

			int startMinute = calStart.get(java.util.Calendar.MINUTE);
			int startSec = calStart.get(java.util.Calendar.SECOND);

			// Only the hour of day is compared, so equal hours give 100 percent.
			if (calStart.get(java.util.Calendar.HOUR_OF_DAY) == 
	       			calStop.get(java.util.Calendar.HOUR_OF_DAY))
	 			timeInHour = 100;
			else{
	 			// Seconds left until the next full hour, divided by the whole interval: start
	 			// 10:50:30 and total 900 give 9*60 + 30 = 570, and 570 * 100 / 900 rounds to 63.
	 			int timeBeforeRhour = (59-startMinute)*60 + (60-startSec);
	 			timeInHour = (int)(Math.round((double)timeBeforeRhour * 100./ (double)totalTime));
			}

	    return timeInHour;
	       

	  }
	  
   
  /**
   * corrects the number of DDMs in an array if the reported value is invalid:
   * a reported value of 15 is set to 8, any other to 7.
   * a warning is printed for the new rank object if it is not yet in the log table.
   */
  private int correctNumDDM(int numDDM, String serverName, String machineSerial, int clusterNum,
    String rankName, boolean bab)
  {
    	// Any invalid count other than 15 becomes 7.
    	int realNumDDM = 7;
	boolean bab_ddm = bab;  // default
    	// The log key joins the cluster number, the server address and the rank name as text.
    	String servercluster = new String(clusterNum + serverName + rankName);
	
		if (numDDM == 15)
		{
	   		realNumDDM = 8;
		}
		
		// Only calls for the new rank object can print the warning; the old rank's count is
		// corrected silently.
		if (bab_ddm)
		{
			// The warning is printed only when vsxPerf reports the key and machine serial as not
			// yet in its log table; the corrected count is returned either way.
			if (!vsxPerf.isInBabDdmLogTable(servercluster, machineSerial))
			{
		 		System.err.println("At least one value is invalid for number of DDMS in the performance data collected from storage server=" + serverIPAddress + 
                 		" cluster=" + clusterNum + 
				 		" SN=" + machineSN + 
				 		" rankId=" + rankName + 
		       		" .The actual value ="+numDDM+
		       		" was set to=" + realNumDDM
		      	);
	   		}
		}
		return realNumDDM;
  }

 } // VSXPCalculator
