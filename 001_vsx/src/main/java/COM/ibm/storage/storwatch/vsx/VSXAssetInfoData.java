/*
 * Holds the asset fields of one machine, filled from the VPD of its rsSeascape by extractAssetData
 * and read back through the getters; VSXAssetUpdateDB writes them to VMPDX and VSXACCommon
 * compares the code level.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.MessageWriter;

import seascape.info.rsSeascape;
import seascape.info.rsVPD;

/**
 * The asset data of a machine: its type, name and code level, taken from its VPD.
 */
public class VSXAssetInfoData {
   private MessageWriter messageWriter;
   /**
    * Empty until extractAssetData runs, so a getter called earlier returns "" rather than null.
    */
   private String machineType = "";
   private String machineName = "";
   private String codeLevel = "";

   public VSXAssetInfoData(MessageWriter mw) {
      messageWriter = mw;
   }

   public void extractAssetData(rsSeascape seascape) {
      messageWriter.traceEntry("VSXAssetInfoData.extractAssetData");
      rsVPD vpd = seascape.vpd();
      machineType = vpd.machineType().trim();
      machineName = vpd.machineName().trim();
      codeLevel = vpd.codeLevel().trim();
      messageWriter.traceExit("VSXAssetInfoData.extractAssetData");
   }

   public String getMachineType() {
      return machineType;
   }

   public String getMachineName() {
      return machineName;
   }

   public String getCodeLevel() {
      return codeLevel;
   }
}
