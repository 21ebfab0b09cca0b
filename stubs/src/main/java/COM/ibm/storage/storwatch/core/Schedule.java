// Stand-in for the host framework: the schedule a task runs under.
package COM.ibm.storage.storwatch.core;

public class Schedule {
   private String id;
   private String creator;
   private String type;
   private Integer seqNum;

   public Schedule(String id, String creator, String type, Integer seqNum) {
      this.id = id;
      this.creator = creator;
      this.type = type;
      this.seqNum = seqNum;
   }

   public String getId() {
      return id;
   }

   public String getCreator() {
      return creator;
   }

   public String getType() {
      return type;
   }

   public Integer getSeqNum() {
      return seqNum;
   }
}
