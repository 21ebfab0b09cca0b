package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;

import java.sql.Time;
import java.util.Date;
import java.util.Vector;

import seascape.info.rsVPD;

/**
 * What the asset and capacity updates of one machine share: its VMPDX entry and the task's time
 * stamp, and the machine's time zone and silvertip level.
 */
public class VSXACCommon {
   private MessageWriter messageWriter;
   private String timeZone = "";
   private boolean silvertip;

   public VSXACCommon(MessageWriter mw) {
      messageWriter = mw;
   }

   /**
    * Finds the VMPDX row of the VPD's serial number and records the task's date in it
    * (D_TASK_DATE_FIRST only when it has none). Returns I_VSM_IDX, the task index and the task's
    * java.sql.Date and Time, or an empty Vector when the serial number is not registered.
    */
   public Vector getSharableData(Database db, rsVPD vpd, Integer taskIndex, Date now, VSXAssetInfoData asset)
         throws DBException {
      messageWriter.traceEntry("VSXACCommon.getSharableData");
      timeZone = vpd.timeZone().trim();
      int cv = VSXUtil.compareVersion("3.0", asset.getCodeLevel(), messageWriter);
      silvertip = cv == 0 || cv == 2;

      String serial = vpd.serialNumber().trim();
      Vector table = new Vector(1);
      table.addElement("VMPDX");
      Vector columns = new Vector(2);
      columns.addElement("I_VSM_IDX");
      columns.addElement("D_TASK_DATE_FIRST");
      Vector whereColumns = new Vector(1);
      whereColumns.addElement("I_VSM_SN");
      Vector whereValues = new Vector(1);
      whereValues.addElement(serial);
      Vector rows = db.dbQuery(table, columns, whereColumns, null, whereValues);
      Vector session = new Vector(4);
      if (rows.size() == 0) {
         messageWriter.writeMsg("VSXACCommon.notRegistered", new Object[] {serial});
         return session;
      }
      Vector row = (Vector) rows.elementAt(0);
      java.sql.Date taskDate = new java.sql.Date(now.getTime());

      columns.removeAllElements();
      Vector values = new Vector(2);
      if (row.elementAt(1) == null) {
         columns.addElement("D_TASK_DATE_FIRST");
         values.addElement(taskDate);
      }
      columns.addElement("D_TASK_DATE_LATEST");
      values.addElement(taskDate);
      whereColumns.setElementAt("I_VSM_IDX", 0);
      whereValues.setElementAt(row.elementAt(0), 0);
      db.dbUpdate("VMPDX", columns, values, whereColumns, null, whereValues);

      session.addElement(row.elementAt(0));
      session.addElement(taskIndex);
      session.addElement(taskDate);
      session.addElement(new Time(now.getTime()));
      messageWriter.traceExit("VSXACCommon.getSharableData");
      return session;
   }

   /** The machine's time zone, from its VPD. */
   public String getSharkTimeZone() {
      return timeZone;
   }

   /** True from code level 3.0 on. */
   public boolean getSharkSilvertipLevel() {
      return silvertip;
   }
}
