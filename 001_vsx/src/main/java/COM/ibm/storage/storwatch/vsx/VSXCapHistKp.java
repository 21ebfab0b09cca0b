/*
 * Keeps a monthly capacity history per storage serial number in VMKHCAP. Each run first purges
 * history rows whose task date is on or before the same day four years back. It then reads the
 * remaining history and every VMPDX entry that has a first task date, and fetches each entry's
 * most recent capacity sample through getCapData. The sample is written to the row keyed by the
 * first day of the current month and the serial. It is inserted when the serial has no history;
 * otherwise the sample's date and the serial's newest history month decide between update and
 * insert. Database failures are logged and rethrown as a DBException carrying a formatted message.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class VSXCapHistKp
{
    private static final String copyright =
        "(c) Copyright Example Vendor 2000";

    private MessageWriter messageWriter;

    /**
     * Query and delete calls take their table argument as a Vector, so each single table name is
     * wrapped in a one-element Vector, while dbInsert and dbUpdate take the plain name held in
     * vmkhcapTable.
     */
    private static final Vector vmpdxTable = new Vector(1);
    static {
        vmpdxTable.addElement("VMPDX");
    }
    private static final Vector vmcapTable = new Vector(1);
    static {
        vmcapTable.addElement("VMCAP");
    }    
    private static final String vmkhcapTable = "VMKHCAP";
    private static final Vector vmkhcapVTable = new Vector(1);
    static {
        vmkhcapVTable.addElement(vmkhcapTable);
    }    
    /**
     * The order here fixes the element positions in each returned history row: 0 is the month
     * date, 1 the serial and 2 the task date, which updateCapHistKp reads by index.
     */
    private static final Vector vmkhcapQueryColumnList = new Vector(3);
    static {
        vmkhcapQueryColumnList.addElement("D_MONTH_DATE");
        vmkhcapQueryColumnList.addElement("I_VSM_SN");
        vmkhcapQueryColumnList.addElement("D_TASK_DATE");
    }
    /**
     * Element positions in each returned index row follow this order: 0 index, 1 short name, 2
     * serial, 3 type.
     */
    private static final Vector vmpdxQueryColumnList = new Vector(5);
    static {
        vmpdxQueryColumnList.addElement("I_VSM_IDX");
        vmpdxQueryColumnList.addElement("I_SHORT_NAME");
        vmpdxQueryColumnList.addElement("I_VSM_SN");
        vmpdxQueryColumnList.addElement("I_VSM_TYPE");
        vmpdxQueryColumnList.addElement("D_TASK_DATE_LATEST");
    }
    /**
     * Values passed to dbUpdate must follow this order, the four capacities then the task date,
     * and the key values must follow vmkhcapUpdateKeyList: month date, then serial.
     */
    private static final Vector vmkhcapUpdateColumnList = new Vector(5);
    static {
        vmkhcapUpdateColumnList.addElement("Q_VSM_TOTAL_CAP");
        vmkhcapUpdateColumnList.addElement("Q_VSM_FB_TOT_GB");
        vmkhcapUpdateColumnList.addElement("Q_VSM_CKD_TOT_GB");
        vmkhcapUpdateColumnList.addElement("Q_VSM_UNFORMATD_GB");
        vmkhcapUpdateColumnList.addElement("D_TASK_DATE");
    }
    private static final Vector vmkhcapUpdateKeyList = new Vector(2);
    static {
        vmkhcapUpdateKeyList.addElement("D_MONTH_DATE");
        vmkhcapUpdateKeyList.addElement("I_VSM_SN");
    }
    /**
     * Each insert value Vector is filled in exactly this order: month key, serial, name, type,
     * four capacities, task date.
     */
    private static final Vector vmkhcapInsertColumnList = new Vector(9);
    static {
        vmkhcapInsertColumnList.addElement("D_MONTH_DATE");
        vmkhcapInsertColumnList.addElement("I_VSM_SN");
        vmkhcapInsertColumnList.addElement("I_SHORT_NAME");
        vmkhcapInsertColumnList.addElement("I_VSM_TYPE");
        vmkhcapInsertColumnList.addElement("Q_VSM_TOTAL_CAP");
        vmkhcapInsertColumnList.addElement("Q_VSM_FB_TOT_GB");
        vmkhcapInsertColumnList.addElement("Q_VSM_CKD_TOT_GB");
        vmkhcapInsertColumnList.addElement("Q_VSM_UNFORMATD_GB");
        vmkhcapInsertColumnList.addElement("D_TASK_DATE");
    }

    private String errmsg = "";

    /**
     * Only ever appended to, so on one instance each failure adds its formatted message after
     * those of earlier failures, and errmsg carries the whole accumulated text.
     */
    private StringBuffer errbuf;


    public VSXCapHistKp(MessageWriter mw)
    {
        messageWriter = mw;
        errbuf = new StringBuffer(500);
    }

    /**
     * Runs the purge, read and upsert pass described above; the DBException thrown on most
     * failures carries the formatted dbcorrupt text rather than the original exception.
     */
    public void updateCapHistKp(Database db) throws DBException
    {
        messageWriter.traceEntry("VSXCapHistKp.updateCapHistKp");

        Vector dbVector = null;
        String whereClause = "";
        Vector pdxList = null;
        Vector histList = null;

        // Get current date/time 
        Calendar tdc = Calendar.getInstance();
        SimpleDateFormat sdf1;

        sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date as yyyy-MM-dd, passed to getCapData as the latest task date a capacity
        // sample may have.
        String td = sdf1.format( tdc.getTime() );
        
        // The copy keeps the current time and is used only for the purge cutoff, so subtracting
        // four years does not disturb tdc.
        Calendar ndatec = (Calendar)tdc.clone();
       
        // Reset time variables to 0
        tdc.set(Calendar.AM_PM, 0);
        // With AM_PM and HOUR both zero, tdc becomes midnight today, matching how capacity and
        // history dates are normalized later, so equals and before compare whole days.
        tdc.set(Calendar.HOUR, 0);
        tdc.set(Calendar.MINUTE, 0); 
        tdc.set(Calendar.SECOND, 0); 
        tdc.set(Calendar.MILLISECOND, 0);
       
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar thiscal = Calendar.getInstance();
        // The first day of the current month at midnight; its yyyy-MM-dd string thismonth is the
        // D_MONTH_DATE key of every row this run writes or updates. For example, a run on the 17th
        // gives the 1st of that month.
        thiscal.set(Calendar.DATE, 1);
        thiscal.set(Calendar.AM_PM, 0);
        thiscal.set(Calendar.HOUR, 0);
        thiscal.set(Calendar.MINUTE, 0); 
        thiscal.set(Calendar.SECOND, 0); 
        thiscal.set(Calendar.MILLISECOND, 0);
        String thismonth = sdf.format(thiscal.getTime());
      
        // Get date for purging 48 months
       ndatec.add(Calendar.YEAR,-4);  
       // Cutoff is today minus four years (48 months), and every history row with a task date on
       // or before it is deleted. A failing dbDelete is not wrapped, so its DBException propagates
       // unchanged.
       String cp_prevyear = sdf.format(ndatec.getTime());
       whereClause += " WHERE D_TASK_DATE <= '"+cp_prevyear+"'";
       db.dbDelete(vmkhcapVTable, whereClause);

        // Read the kept capacity history
        messageWriter.trace("VSXReports.collectdata",new Object[]{vmkhcapTable});

        int historylmth = 0;

        Vector khcapList = null;
        try {
            // Read after the purge, this list is a snapshot used for the rest of the run; rows
            // inserted later in this run are not in it.
            khcapList = db.dbQuery(vmkhcapVTable,vmkhcapQueryColumnList);
        }
        catch (DBException err) {
            messageWriter.writeException(err);
            errbuf.append(messageWriter.format("VSXReports.dbcorrupt"));
            errmsg = errbuf.toString();
            throw new DBException(errmsg);
        }

        if (khcapList != null && khcapList.size() > 0) {
            // get last date
            Vector lastdateVector = (Vector)khcapList.elementAt(khcapList.size()-1);
            // Element 0 of the last returned row is its month date; Calendar.MONTH yields a
            // zero-based month.
            Date ld = (Date)lastdateVector.elementAt(0);
            Calendar ldate = Calendar.getInstance();
            ldate.setTime(ld);  

            historylmth = ldate.get(Calendar.MONTH);
        }

        // Pull the VMPDX entries that have task data; for each one
        // grab the latest capacity row from VMCAP.
        
        messageWriter.trace("VSXReports.collectdata",new Object[]{vmpdxTable});

        whereClause = "";

        // Only index rows with a first task date are processed.
        whereClause += "WHERE D_TASK_DATE_FIRST IS NOT NULL";

        try {
            pdxList = db.dbQuery(vmpdxTable,vmpdxQueryColumnList,whereClause);
        }
        catch (DBException err) {
            messageWriter.writeException(err);
            errbuf.append(messageWriter.format("VSXReports.dbcorrupt"));
            errmsg = errbuf.toString();
            throw new DBException(errmsg);
        }

        // An empty result is only traced; processing goes on and an empty list simply makes the
        // loop below do nothing.
        if (pdxList == null || 
            (pdxList.size() == 0) ||
            (((Vector)pdxList.elementAt(0)).elementAt(0) == null)) {
            messageWriter.trace("VSXReports.emptytable",new Object[]{vmpdxTable}); // EMPTY DATABASE
        }

        Integer vsmidx = null;
        String csn = "";
        String svmtype = "";
        String svmname = "";
        // These value Vectors are reused for every serial, and each use clears them first so
        // values of an earlier serial are never carried over.
        Vector qvalueVector = new Vector(2);
        Vector udvalueVector = new Vector(5);
        Vector ivalueVector = new Vector(9);
        
        try {            
            for (int n = 0; n < pdxList.size(); n++) {
                               
                Vector data = (Vector) pdxList.get(n);
               
                vsmidx = (Integer) data.elementAt(0);                    
                // The serial is trimmed so it matches the trimmed serials read from the history
                // snapshot in the scan below.
                csn = (data.elementAt(2)).toString().trim();
                svmtype = (data.elementAt(3)).toString();

                // A missing short name is stored as an empty string.
                if (data.elementAt(1) == null) {
                    svmname = "";
                }
                else {
                    svmname = (data.elementAt(1)).toString();
                }

                Vector capList = null;

                try {
                    capList = getCapData(vsmidx,td,db);
                }
                catch (DBException err) {
                    messageWriter.writeException(err);
                    errbuf.append(messageWriter.format("VSXReports.dbcorrupt"));
                    errmsg = errbuf.toString();
                    throw new DBException(errmsg);
                }

                // An empty result means no capacity sample dated on or before today exists for
                // this index, and nothing is written for it.
                if (capList != null && capList.size() > 0) {
                
                    // Positions follow getCapData's return order: index, total, FB, CKD,
                    // unformatted, task date.
                    Integer vmcap = (Integer) capList.elementAt(0);
                    Integer cap = (Integer) capList.elementAt(1);
                    Integer fbcap = (Integer) capList.elementAt(2);
                    Integer ckdcap = (Integer) capList.elementAt(3);
                    Integer unfcap = (Integer) capList.elementAt(4);
                    Date capdate = (Date) capList.elementAt(5);
                    // The sample date is normalized to midnight so it can be compared day by day
                    // with tdc.
                    Calendar captc = Calendar.getInstance();
                    captc.setTime(capdate);
                    captc.set(Calendar.AM_PM, 0);
                    captc.set(Calendar.HOUR, 0);
                    captc.set(Calendar.MINUTE, 0); 
                    captc.set(Calendar.SECOND, 0); 
                    captc.set(Calendar.MILLISECOND, 0);
                                      
                    Vector columnmas = new Vector(1);
                    // The aggregate returns one row whose only element is the serial's newest
                    // month date, or null when it has no rows, hence the null check on that
                    // element below.
                    columnmas.addElement("max(D_MONTH_DATE)");

                    whereClause = "";  
                    whereClause += " WHERE I_VSM_SN ='"+csn+"'";
                    histList = db.dbQuery(vmkhcapVTable,columnmas,whereClause);

                    boolean rowfound = false;
                    boolean newrow = false;

                    // With no history at all, or none for this serial, a row for the current month
                    // is inserted directly from the sample.
                    if (khcapList.size() == 0 ||
                        (histList == null || histList.size() == 0) ||
                        (((Vector)histList.elementAt(0)).elementAt(0) == null)) {

                        // no history for this SN yet
                        ivalueVector.removeAllElements();
                        ivalueVector.addElement(thismonth);
                        ivalueVector.addElement(csn);
                        ivalueVector.addElement(svmname);
                        ivalueVector.addElement(svmtype);
                        ivalueVector.addElement(cap);
                        ivalueVector.addElement(fbcap);
                        ivalueVector.addElement(ckdcap);
                        ivalueVector.addElement(unfcap);
                        ivalueVector.addElement(capdate);
                        messageWriter.trace("VSXReports.inserttable",new Object[]{vmkhcapTable, csn, thismonth});
                        db.dbInsert(vmkhcapTable, vmkhcapInsertColumnList, ivalueVector);
                    }
                    else {
                        // convert to calendar month
                        
                        Date approxdate = (Date) ((Vector)histList.elementAt(0)).elementAt(0);
                        Calendar lastmth = Calendar.getInstance();
                        lastmth.setTime(approxdate);
                        lastmth.set(Calendar.AM_PM, 0);
                        lastmth.set(Calendar.HOUR, 0);
                        lastmth.set(Calendar.MINUTE, 0); 
                        lastmth.set(Calendar.SECOND, 0); 
                        lastmth.set(Calendar.MILLISECOND, 0);

                        // A sample older than today writes nothing for this serial on this run;
                        // continue also skips clearing the index row at the bottom of the loop.
                        if (captc.before(tdc)) {
                            continue;
                        }
                        // A sample dated today is written. A later date matches neither this test
                        // nor the one above, so it writes nothing.
                        if (captc.equals(tdc)) {
                            // Update the existing row of this SN, or add one if there is none.
                            int thism = captc.get(Calendar.MONTH);
                            int dbltssnm = lastmth.get(Calendar.MONTH);
                            // Month and year must both match, so the same month in another year
                            // takes the duplicate-check path. For example, newest history month
                            // the 1st of this month plus a sample from today gives an update.
                            if (thism == dbltssnm && captc.get(Calendar.YEAR) == lastmth.get(Calendar.YEAR)) {
                                // The first snapshot row with this serial decides; both branches
                                // below perform the same update keyed on thismonth and the serial,
                                // whichever way the task date comparison falls.
                                for (int s = 0; s < khcapList.size(); s++) {
                                    Vector dtsnVector = (Vector)khcapList.elementAt(s);
                                    String thissn =  (dtsnVector.elementAt(1)).toString().trim();
                                    Date thisdate = (Date) dtsnVector.elementAt(2);
                                    Calendar cthisdate = Calendar.getInstance();
                                    cthisdate.setTime(thisdate);
                                    cthisdate.set(Calendar.AM_PM, 0);
                                    cthisdate.set(Calendar.HOUR, 0);
                                    cthisdate.set(Calendar.MINUTE, 0); 
                                    cthisdate.set(Calendar.SECOND, 0); 
                                    cthisdate.set(Calendar.MILLISECOND, 0);

                                    if (csn.equals(thissn)) {
                                        // Compare times and update
                                        if (cthisdate.before(captc)) {
                                            // Update anyway.
                                            udvalueVector.removeAllElements();
                                            udvalueVector.addElement(cap);
                                            udvalueVector.addElement(fbcap);
                                            udvalueVector.addElement(ckdcap);
                                            udvalueVector.addElement(unfcap);
                                            udvalueVector.addElement(capdate); 
                                            qvalueVector.removeAllElements();
                                            qvalueVector.addElement(thismonth);
                                            qvalueVector.addElement(csn);

                                            messageWriter.trace("VSXReports.updatetable",new Object[]{vmkhcapTable, vmcap, thismonth});
                                            // Updates the row keyed by the current month and this
                                            // serial, then stops the scan so one serial is updated
                                            // once.
                                            db.dbUpdate(vmkhcapTable,vmkhcapUpdateColumnList,udvalueVector,vmkhcapUpdateKeyList, null,qvalueVector);
                                            rowfound = true;
                                            break;
                                        }
                                        else {
                                            udvalueVector.removeAllElements();
                                            udvalueVector.addElement(cap);
                                            udvalueVector.addElement(fbcap);
                                            udvalueVector.addElement(ckdcap);
                                            udvalueVector.addElement(unfcap);
                                            udvalueVector.addElement(capdate);  
                                            qvalueVector.removeAllElements();
                                            qvalueVector.addElement(thismonth);
                                            qvalueVector.addElement(csn);
                                            messageWriter.trace("VSXReports.updatetable",new Object[]{vmkhcapTable, vmcap, thismonth});
                                            db.dbUpdate(vmkhcapTable,vmkhcapUpdateColumnList,udvalueVector,vmkhcapUpdateKeyList, null,qvalueVector);
                                            rowfound = true;
                                            break;
                                        }
                                    }
                                }
                                // When the snapshot holds no row for this serial, a new row for
                                // the current month is inserted instead.
                                if (!rowfound) {
                                    newrow = true;
                                }

                                if (newrow) {
                                        rowfound = false;
                                        ivalueVector.removeAllElements();
                                        ivalueVector.addElement(thismonth);
                                        ivalueVector.addElement(csn);
                                        ivalueVector.addElement(svmname);
                                        ivalueVector.addElement(svmtype);
                                        ivalueVector.addElement(cap);
                                        ivalueVector.addElement(fbcap);
                                        ivalueVector.addElement(ckdcap);
                                        ivalueVector.addElement(unfcap);
                                        ivalueVector.addElement(capdate);
                                        newrow = false;
                                        messageWriter.trace("VSXReports.inserttable",new Object[]{vmkhcapTable, csn, thismonth});
                                        db.dbInsert(vmkhcapTable, vmkhcapInsertColumnList, ivalueVector);
                                }
                            }
                            else {
                                // must check for duplicate and replace only if present. 
                                whereClause = "";
                                // The newest history month differs from the sample's month, so
                                // this looks for a row that matches the serial, the current month
                                // and the sample's task date formatted as yyyy-MM-dd.
                                whereClause += " WHERE I_VSM_SN='"+csn+"'"+" AND "+
                                                       " D_MONTH_DATE='"+thismonth+"'"+" AND "+
                                                       " D_TASK_DATE='"+sdf1.format( capdate)+"'";

                                try {
                                    dbVector = db.dbQuery(vmkhcapVTable,vmkhcapQueryColumnList,whereClause);
                                }
                                catch (DBException err) {
                                    messageWriter.writeException(err);
                                    errbuf.append(messageWriter.format("VSXReports.dbcorrupt"));
                                    errmsg = errbuf.toString();
                                    throw new DBException(errmsg);
                                }
                                
                                // No exact match gives an insert. A match gives an update keyed
                                // only on month and serial, since the task date is not part of the
                                // update key.
                                if (dbVector == null || (dbVector != null && dbVector.size() == 0)) {
                                    // ok insert this data
                                    ivalueVector.removeAllElements();
                                    ivalueVector.addElement(thismonth);
                                    ivalueVector.addElement(csn);
                                    ivalueVector.addElement(svmname);
                                    ivalueVector.addElement(svmtype);
                                    ivalueVector.addElement(cap);
                                    ivalueVector.addElement(fbcap);
                                    ivalueVector.addElement(ckdcap);
                                    ivalueVector.addElement(unfcap);
                                    ivalueVector.addElement(capdate);
                                    messageWriter.trace("VSXReports.inserttable",new Object[]{vmkhcapTable, csn, thismonth});
                                    db.dbInsert(vmkhcapTable, vmkhcapInsertColumnList, ivalueVector);
                                }
                                else {
                                    udvalueVector.removeAllElements();
                                    udvalueVector.addElement(cap);
                                    udvalueVector.addElement(fbcap);
                                    udvalueVector.addElement(ckdcap);
                                    udvalueVector.addElement(unfcap);
                                    udvalueVector.addElement(capdate);
                                    qvalueVector.removeAllElements();
                                    qvalueVector.addElement(thismonth);
                                    qvalueVector.addElement(csn);
                                    messageWriter.trace("VSXReports.updatetable",new Object[]{vmkhcapTable, vmcap, thismonth});
                                    db.dbUpdate(vmkhcapTable,vmkhcapUpdateColumnList,udvalueVector,vmkhcapUpdateKeyList,null,qvalueVector);
                                }
                            } // else thism = dbltssnm
                        } // captc = tdc
                    }
                    // Clears the processed index row; not reached when the loop continues early.
                    data.removeAllElements();

                } // cap null
            }

       } // VMPDX querylist
       catch (DBException err) {
            // Receives failures of the unwrapped history query, inserts and updates in the loop,
            // and also the DBExceptions rethrown by the inner handlers, which then get the
            // dbcorrupt text appended once more.
            messageWriter.trace("VSExpert.error.badDBAccess",new Object[]{vmkhcapTable});
            messageWriter.writeException(err);
            errbuf.append(messageWriter.format("VSXReports.dbcorrupt"));
            errmsg = errbuf.toString();
            throw new DBException(errmsg);
        }

        messageWriter.traceExit("VSXCapHistKp.updateCapHistKp");

        // Runs only after a pass that threw nothing.
        Runtime.getRuntime().gc();
    }
   
    /**
     * Static, using no instance state. It returns a Vector of six elements (index, total, FB, CKD,
     * unformatted capacity, task date), or an empty Vector, never null, when no sample qualifies.
     * The subquery takes the highest I_TASK_SEQ_IDX among this index's rows dated on or before td.
     * For example, with sequence 5 dated yesterday and sequence 7 dated tomorrow, a run today
     * returns sequence 5. With no qualifying row the subquery yields NULL, the equality matches
     * nothing, and the result is empty.
     */
    public static Vector getCapData(Integer vsmidx, String td, Database db) throws DBException
    {
        Vector returnVector = new Vector(6);
        Date capdate = null;
        Integer vmcapid = null;
        Integer cap = null;
        Integer fbcap = null;
        Integer ckdcap = null;
        Integer unfcap = null;

        // Select latest TOT_CAP from VMCAP
        Vector tablem = new Vector(1);
        // The column order fixes the positions read from the result row below and copied into the
        // returned Vector.
        Vector cvalueVector = new Vector(6);

        cvalueVector.addElement("I_VSM_IDX");
        cvalueVector.addElement("Q_VSM_TOTAL_CAP");
        cvalueVector.addElement("Q_VSM_FB_TOT_GB");
        cvalueVector.addElement("Q_VSM_CKD_TOT_GB"); 
        cvalueVector.addElement("Q_VSM_UNFORMATD_GB");
        cvalueVector.addElement("D_TASK_DATE"); 
        tablem.addElement("VMCAP");

        String tq2 = "WHERE I_VSM_IDX = " + vsmidx + " AND " +
                     " I_TASK_SEQ_IDX = " +
                     "(SELECT MAX(I_TASK_SEQ_IDX)" +
                     " FROM VMCAP WHERE I_VSM_IDX = " + vsmidx + " AND " +
                     "D_TASK_DATE <= '" + td + "' )";
       
        Vector caplist = db.dbQuery(tablem, cvalueVector, tq2);

        // Only the first returned row is used when several rows share the highest sequence number.
        if (caplist != null && caplist.size() > 0)  {

            Vector capdataVector = (Vector) caplist.elementAt(0);
            vmcapid =       ((Integer) capdataVector.elementAt(0));
            cap =           ((Integer) capdataVector.elementAt(1));
            fbcap =         ((Integer) capdataVector.elementAt(2));
            ckdcap =        ((Integer) capdataVector.elementAt(3));
            unfcap =        ((Integer) capdataVector.elementAt(4));
            capdate =       ((Date) capdataVector.elementAt(5)); 

            returnVector.removeAllElements();
            returnVector.addElement(vmcapid);
            returnVector.addElement(cap);
            returnVector.addElement(fbcap);
            returnVector.addElement(ckdcap); 
            returnVector.addElement(unfcap);
            returnVector.addElement(capdate); 
        }
        else {
            returnVector.removeAllElements();
        }

        return returnVector;
    }
}
