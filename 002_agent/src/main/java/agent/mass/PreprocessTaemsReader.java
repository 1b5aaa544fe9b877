package agent.mass;

import java.util.Enumeration;
import java.util.Hashtable;

import taems.Resource;
import taems.Taems;
import taems.TaskBase;

/**
 * The component "PreprocessTaemsReader": a SimpleTaemsReader that also makes, on request, the
 * structure of a single task out of one of the views.
 */
public class PreprocessTaemsReader extends SimpleTaemsReader {

	/**
	 * @param request "Label": the task's label; "View": Conditional, Subjective or Objective, the
	 *   view whose file (State ConTaems, SubTaems or ObjTaems) is read afresh
	 * @return a structure labelled like the task, with the task as its root (what it holds and
	 *   their interrelationships come along), the view's resources, agent and criteria; null if the
	 *   view cannot be read or has no such task
	 */
	public Taems makeTaemsStructure(Hashtable request) {
		String view = (String) request.get("View");
		// The first three letters of the view pick the property; for example, "Conditional" reads
		// ConTaems. View must be non-null and at least three characters long.
		String file = (String) this.state.getProperty(view.substring(0, 3) + "Taems");
		Taems whole = file == null ? null : readTTaems(file);
		// A bare node carrying only the label serves as the pattern for findNode.
		TaskBase task = new TaskBase();
		task.setLabel((String) request.get("Label"));
		task = whole == null ? null : (TaskBase) whole.findNode(task);
		if (task == null) {
			this.log.log("No task " + request.get("Label") + " in the " + view + " view", 1, this.FAC_ORGDES);
			return null;
		}
		Taems t = new Taems();
		t.setLabel(task.getLabel());
		t.setAgent(whole.getAgent());
		t.setScheduleCriteria(whole.getScheduleCriteria());
		// whole is read afresh on every call, so cutting the task out of it touches no structure
		// held elsewhere.
		task.excise();
		t.addNode(task);
		// Every resource of the view is copied, whether or not the task uses it.
		for (Enumeration e = whole.findNodes(new Resource()); e.hasMoreElements(); ) t.addNode((Resource) e.nextElement());
		return t;
	}
}
