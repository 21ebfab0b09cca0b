/*
 * Writes one machine's asset fields, with the time zone and silvertip flag that VSXACCommon worked
 * out, into the machine's existing VMPDX row, found by the I_VSM_IDX in the session vector; it
 * only updates and inserts no row.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.MessageWriter;

import java.util.Vector;

/**
 * Stores a machine's asset data in its VMPDX row.
 */
public class VSXAssetUpdateDB {
   private MessageWriter messageWriter;

   public VSXAssetUpdateDB(MessageWriter mw) {
      messageWriter = mw;
   }

   /** session is what VSXACCommon.getSharableData returned; its first element is I_VSM_IDX. */
   public void updateAsset(VSXAssetInfoData asset, Database db, Vector session, String timeZone, boolean silvertip)
         throws DBException {
      messageWriter.traceEntry("VSXAssetUpdateDB.updateAsset");
      // The columns and values vectors pair by position, so an added column needs its value at the
      // same index.
      Vector columns = new Vector(5);
      columns.addElement("I_VSM_TYPE");
      columns.addElement("I_SHORT_NAME");
      columns.addElement("I_CODE_LEVEL");
      columns.addElement("C_TIME_ZONE");
      columns.addElement("F_SILVERTIP");
      Vector values = new Vector(5);
      values.addElement(asset.getMachineType());
      values.addElement(asset.getMachineName());
      values.addElement(asset.getCodeLevel());
      values.addElement(timeZone);
      // F_SILVERTIP holds a one-letter flag, Y or N, not a boolean.
      values.addElement(silvertip ? "Y" : "N");
      Vector keyColumns = new Vector(1);
      keyColumns.addElement("I_VSM_IDX");
      Vector keyValues = new Vector(1);
      keyValues.addElement(session.elementAt(0));
      db.dbUpdate("VMPDX", columns, values, keyColumns, null, keyValues);
      messageWriter.traceExit("VSXAssetUpdateDB.updateAsset");
   }
}
