package agent.learn;

import java.util.Vector;

public class ScheduleTimeDB extends Vector {
    Integer winsize;

    public ScheduleTimeDB(Integer wsize,int cap,int incre) {
		 super(cap,incre);
		 winsize=wsize;
    }
	  public Integer getWindowSize() {
		 return winsize;
    }
	  public void setWindowSize(Integer wsize) {
		 winsize=wsize;
    }

	  /**
	   * Keeps at most winsize entries by dropping the oldest (index 0) first; winsize must be
	   * non-null and at least 1, or the removal runs on an empty vector.
	   */
	  public void addEntry(Object obj) {
		 if (this.size()>=winsize.intValue())
			 this.removeElementAt(0);
		 super.addElement(obj);
    }

   /**
    * The caller's index counts from before the oldest entry is dropped, so a full window shifts
    * the target one place left (0 stays 0).
    */
   public void insertEntryAt(Object obj, int index) {
		 if (this.size()>=winsize.intValue()) {
			 this.removeElementAt(0);
			 index=Math.max(index-1,0);
		 }
		 super.insertElementAt(obj,index);
   }
}
