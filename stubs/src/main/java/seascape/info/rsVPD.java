// Stand-in for the storage server's data classes: the machine's vital product data.
package seascape.info;

import java.io.Serializable;

public class rsVPD implements Serializable {
   private String serialNumber, machineType, machineName, codeLevel, timeZone;

   public rsVPD(String serialNumber, String machineType, String machineName, String codeLevel, String timeZone) {
      this.serialNumber = serialNumber;
      this.machineType = machineType;
      this.machineName = machineName;
      this.codeLevel = codeLevel;
      this.timeZone = timeZone;
   }

   public String serialNumber() { return serialNumber; }
   public String machineType() { return machineType; }
   public String machineName() { return machineName; }
   public String codeLevel() { return codeLevel; }
   public String timeZone() { return timeZone; }
}
