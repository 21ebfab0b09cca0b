/*
 * Talks to one storage server to switch its statistics on or off, and stores the rank and volume
 * layout the statistics refer to. enableMachine sends a request header and an rsStatsConfig as
 * printable hex in the body of an authenticated HTTP POST, then reads three ints back and fails on
 * a nonzero third one. extractConfigData replaces the task's VPCFG and VPVOL rows for the
 * machine's serial number and commits; taskID, fixed at construction, keys every stored row.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;
import COM.ibm.storage.storwatch.core.EncryptionAPI;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Vector;

import seascape.info.rsInfoVector;
import seascape.info.rsRank;
import seascape.info.rsSeascape;
import seascape.info.rsStatsConfig;
import seascape.info.rsVolume;
import seascape.server.rsOutputStreamPrintableHex;
import seascape.server.rsRequest;

/**
 * Enables or disables the performance statistics of one storage server, and records the
 * configuration (ranks and volumes) the statistics refer to.
 */
public class VSXPManagerS {
   /**
    * Fixed values for every request header; the session and transaction ids go into the rsRequest
    * and are also written as the leading ints of the stream.
    */
   static final int iRequestId = 2052;
   static final int iCurrTransaction = 1;
   static final int iBrwsrType = 0;
   static final int default_iSessionID = 0x40001;
   static final String strSecurityToken = "notused";

   private int taskID;
   private MessageWriter messageWriter;

   public VSXPManagerS(int taskID, MessageWriter mw) {
      this.taskID = taskID;
      messageWriter = mw;
   }

   /**
    * Writes one VPCFG row per rank and one VPVOL row per volume of the machine for this task,
    * in place of the ones the task stored before for that serial number, and commits them.
    */
   public void extractConfigData(rsSeascape seascape, Database db) throws Exception {
      messageWriter.traceEntry("VSXPManagerS.extractConfigData");
      String serial = seascape.vpd().serialNumber().trim();
      String[] tables = {"VPCFG", "VPVOL"};
      for (int t = 0; t < tables.length; t++) {
         // Deleting first makes the method repeatable: a rerun for the same task and serial number
         // replaces the rows instead of adding duplicates.
         PreparedStatement delete = db.dbPrepStatement("DELETE FROM " + tables[t] + " WHERE P_TASK = ? AND M_MACH_SN = ?");
         delete.setInt(1, taskID);
         delete.setString(2, serial);
         delete.executeUpdate();
         delete.close();
      }

      Vector columns = new Vector(5);
      columns.addElement("P_TASK");
      columns.addElement("M_MACH_SN");
      columns.addElement("M_LSS_LA");
      columns.addElement("M_CLUSTER_N");
      columns.addElement("M_ARRAY_ID");
      rsInfoVector ranks = seascape.ranks();
      for (int i = 0; i < ranks.size(); i++) {
         rsRank rank = (rsRank) ranks.elementAt(i);
         // row fills task, serial, LSS and cluster number; the rank name is appended as the fifth
         // value, for M_ARRAY_ID.
         Vector values = row(serial, rank.lssAddress(), rank.clusterNumber());
         values.addElement(rank.rankName().trim());
         db.dbInsert("VPCFG", columns, values);
      }
      // Turns the list into P_TASK, M_MACH_SN, M_LSS_LA, M_VOL_NUM, so each volume row carries its
      // volume number in the fourth place.
      columns.setElementAt("M_VOL_NUM", 3);
      columns.removeElementAt(4);
      rsInfoVector volumes = seascape.volumes();
      for (int i = 0; i < volumes.size(); i++) {
         rsVolume volume = (rsVolume) volumes.elementAt(i);
         db.dbInsert("VPVOL", columns, row(serial, volume.lssAddress(), volume.volumeNumber()));
      }
      db.dbCommit(true);
      messageWriter.traceExit("VSXPManagerS.extractConfigData");
   }

   /** The first four values of a VPCFG or VPVOL row. */
   private Vector row(String serial, int lss, int fourth) {
      Vector values = new Vector(5);
      values.addElement(new Integer(taskID));
      values.addElement(serial);
      values.addElement(new Integer(lss));
      values.addElement(new Integer(fourth));
      return values;
   }

   /**
    * Tells the machine of the server row (IP, user, password, gateway path, port, serial) to
    * send its statistics to receiver:port every frequency seconds, or to stop sending them.
    * Throws when the machine does not take the configuration.
    */
   public void enableMachine(rsSeascape seascape, Vector row, boolean enable, String receiver, int port, int frequency)
         throws Exception {
      messageWriter.traceEntry("VSXPManagerS.enableMachine");
      // Row layout: 0 IP address, 1 user, 2 password as base64 of its encrypted form, 3 path on
      // the server.
      String host = ((String) row.elementAt(0)).trim();
      String user = ((String) row.elementAt(1)).trim();
      String path = ((String) row.elementAt(3)).trim();
      EncryptionAPI api = (EncryptionAPI) APIFactory.getAPI("EncryptionAPI");
      String password = api.decrypt(api.base64Decode(((String) row.elementAt(2)).trim()));
      // Uses https unless the vsx.protocol property names another protocol, which is passed to URL
      // as it stands.
      String protocol = StorWatchServlet.getProperty("vsx.protocol") == null ? "https" : StorWatchServlet.getProperty("vsx.protocol");

      HttpURLConnection conn = (HttpURLConnection) new URL(protocol, host, path).openConnection();
      conn.setDoOutput(true);
      conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));

      rsRequest request = new rsRequest(iRequestId, user, strSecurityToken);
      request.setSessionID(default_iSessionID);
      request.setTransID(iCurrTransaction);
      OutputStream os = conn.getOutputStream();
      OutputStreamWriter osw = new OutputStreamWriter(os);
      rsOutputStreamPrintableHex hex = new rsOutputStreamPrintableHex(osw);
      // The body is the session id, transaction id and browser type as ints, then the rsRequest
      // and the rsStatsConfig, all through the printable-hex stream.
      ObjectOutputStream out = new ObjectOutputStream(hex);
      out.writeInt(default_iSessionID);
      out.writeInt(iCurrTransaction);
      out.writeInt(iBrwsrType);
      out.writeObject(request);
      out.writeObject(new rsStatsConfig(enable, receiver, port, frequency));
      // Flushing from the object stream outward pushes every buffered byte into the body before
      // the closing newline.
      out.flush();
      hex.flush();
      osw.write("\n");
      osw.flush();
      os.close();

      // getResponseCode sends the request and waits for the reply; any code other than 200 is
      // thrown as an error naming the code, serial number and host.
      int responseCode = conn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
         throw new Exception(messageWriter.format("VSExpert.bad.HTTPresponse",
               new Object[] {Integer.toString(responseCode), seascape.vpd().serialNumber(), host, ""}));
      }
      ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
      // The first two ints of the reply are skipped; the third is the status, and anything but 0
      // fails the call.
      in.readInt();
      in.readInt();
      int status = in.readInt();
      in.close();
      if (status != 0) {
         throw new Exception(messageWriter.format("VSExpert.GWAPI.status", new Object[] {new Integer(status)}));
      }
      messageWriter.writeMsg(enable ? "VSXPManagerS.enabled" : "VSXPManagerS.disabled",
                             new Object[] {seascape.vpd().serialNumber().trim(), host});
      messageWriter.traceExit("VSXPManagerS.enableMachine");
   }
}
