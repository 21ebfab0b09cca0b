/*
 * Inserts one VMCAP row for a machine and task, joining the capacity sums of VSXCapacityInfoData
 * with the machine index, task index and task date from the session vector that
 * VSXACCommon.getSharableData built.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;

import java.util.Vector;

/**
 * Stores a machine's capacity as one VMCAP row of the task.
 */
public class VSXCapacityUpdateDB {
   private MessageWriter messageWriter;

   public VSXCapacityUpdateDB(MessageWriter mw) {
      messageWriter = mw;
   }

   /** session is what VSXACCommon.getSharableData returned: index, task index, date, time. */
   public void updateCapacity(VSXCapacityInfoData capacity, Database db, Vector session) throws DBException {
      messageWriter.traceEntry("VSXCapacityUpdateDB.updateCapacity");
      // Columns and values pair by position; the session's fourth element, the task time, is not
      // stored here.
      Vector columns = new Vector(7);
      columns.addElement("I_VSM_IDX");
      columns.addElement("I_TASK_SEQ_IDX");
      columns.addElement("Q_VSM_TOTAL_CAP");
      columns.addElement("Q_VSM_FB_TOT_GB");
      columns.addElement("Q_VSM_CKD_TOT_GB");
      columns.addElement("Q_VSM_UNFORMATD_GB");
      columns.addElement("D_TASK_DATE");
      Vector values = new Vector(7);
      values.addElement(session.elementAt(0));
      values.addElement(session.elementAt(1));
      values.addElement(new Integer(capacity.getTotalGB()));
      values.addElement(new Integer(capacity.getFbGB()));
      values.addElement(new Integer(capacity.getCkdGB()));
      values.addElement(new Integer(capacity.getUnformattedGB()));
      values.addElement(session.elementAt(2));
      // dbInsert adds a new row on every call; nothing here looks for an existing row of the same
      // machine and task.
      db.dbInsert("VMCAP", columns, values);
      messageWriter.traceExit("VSXCapacityUpdateDB.updateCapacity");
   }
}
