package agent.mass;

import agent.base.AgentComponent;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.PropertyEvent;
import agent.simplest.PropertyEventListener;
import agent.simplest.WindowManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MenuDragMouseEvent;
import javax.swing.event.MenuDragMouseListener;

import taems.Agent;
import taems.Commitment;
import taems.Node;
import taems.Resource;
import taems.Taems;
import taems.TaskBase;
import taems.VirtualTaskBase;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;
import utilities.Log;

/**
 * Agent component that reads Taems task structure files into conditioned,
 * subjective and objective views, stores them in the State and sends
 * objective views to the simulator.
 */
public class SimpleTaemsReader extends AgentComponent
	implements PropertyEventListener, MessageEventListener {
	static final long serialVersionUID = 1234567890L;

	/**
	 * Shared by every instance because it is static. makeAllStructures and setTaems increment it,
	 * so pulse auto-generates only while no instance has generated anything yet. Default labels
	 * take the form "Structure_"+NUM, so structures built in one round share the same default
	 * suffix.
	 */
	protected static int NUM = 0;

	private Hashtable olabels = new Hashtable();

	/** The Taems object type of the conditioned view. */
	public static String CONTAEMS = "ConTaemsTask";

	/** The Taems object type of the subjective view. */
	public static String SUBTAEMS = "SubTaemsTask";

	/** The Taems object type of the objective view. */
	public static String OBJTAEMS = "ObjTaemsTask";

	protected agent.simplest.State state;
	protected agent.simplest.Log log;
	protected agent.simplest.Communicate communicate;

	protected int FAC_ORGDES;

	/** The subjective display frame. */
	private JFrame sdisplay;

	/** The conditional display frame. */
	private JFrame cdisplay;

	/** The objective display frame. */
	private JFrame odisplay;

	private int nextUpdate;

	/** The Taems parser. */
	protected ReadTTaems reader = new ReadTTaems(Log.getDefault());

	// configurable values:
	// set agent name of new structures if true
	private boolean setname;
	// keep commits from old structure if true
	private boolean commits;
	// support multiple existing structs if true, CONTAEMS|SUBTAEMS
	private boolean multitaems;
	// retarget attributes of all new task structures if true
	private boolean retattrib;

	/** Vector containing all task structures created by this component. */
	public Vector allstructs = new Vector();

	/** Specifies that all tasks with the same agent should have their agent names updated to match the new name. */
	public static final String SETTAEMSNAME = "SetTaemsName";
	/** Specifies that a copy of the objective view should be saved. */
	public static final String STOREOBJTASK = "StoreObjTask";
	/** Specifies that multiple Taems structures will need to be stored (within a hashtable). */
	public static final String MULTITAEMS = "MultiTaems";
	/** Specifies that commitments from the old structure are copied to the new. */
	public static final String KEEPCOMMITS = "KeepCommits";
	/** Specifies that the Taems structures should be displayed in the GUI. */
	public static final String DISPLAYTAEMS = "DisplayTaems";
	/** Specifies that retargetAttributes is called on all new Taems structures. */
	public static final String RETARGETATTRIBUTES = "RetargetAttributes";

	/**
	 * Sets up this SimpleTaemsReader creation by adding dependencies to
	 * other required agent components and creating the parameter list.
	 */
	public SimpleTaemsReader() {
		addDependency("State");
		addDependency("Log");
		addDependency("Communicate");

                // Each parameter is registered with its type, description and default. The Boolean
                // defaults apply until a property event changes the matching field through
                // propertyChanged.
                State.addParameterInfo("ObjTaems","String","Objective Taems definition file.  If specified, the file will be used to automatically generate and disseminate the objective view.");
                State.addParameterInfo("SubTaems","String","Subjective Taems definition file.  If specified, the file will be used to create a local subjective view.");
                State.addParameterInfo("ConTaems","String","Conditioned Taems definition file.  If specified, the file will be used to create a local conditioned view.");
                State.addParameterInfo(SETTAEMSNAME, "Boolean", "If true, re-sets Taems agent name for all local nodes of a task structure marked with the original primary agent name after its generation", Boolean.TRUE);
                State.addParameterInfo(STOREOBJTASK, "Boolean", "If true, a copy of the objective view is stored locally (normally the agent would not have access to this)", Boolean.FALSE);
                State.addParameterInfo(MULTITAEMS, "Boolean", "If true, the agent is assumed to be able to handle multiple independant structures concurrently.  Taems structure types are stored in Hashtables.  See the storeTaems procedure for more info.", Boolean.FALSE);
                State.addParameterInfo(KEEPCOMMITS, "Boolean", "If true, commitments are appended onto new Taems structures from a previously existing one (if their labels match) if is it found", Boolean.TRUE);
                State.addParameterInfo(DISPLAYTAEMS, "Boolean", "If true, Taems task structures are automatically displayed in a window when they are created", Boolean.TRUE);
                State.addParameterInfo(RETARGETATTRIBUTES, "Boolean", "If true, calls retargetAttributes on all new Taems task structures", Boolean.FALSE);
	}

	/**
	 * Fetches the State, Log, and Communicate agent components.
	 */
	public void init() {
		this.state = (agent.simplest.State) State.findComponent("State");
		// CondRule receives the same Log instance through a static field, so every instance
		// assignment overwrites it.
		CondRule.log = this.log = (agent.simplest.Log) State.findComponent("Log");
		this.communicate = (agent.simplest.Communicate) State.findComponent("Communicate");
		// This facility id is passed on every log call made by this component.
		this.FAC_ORGDES = log.getFacilityID("TaemsReader");

		this.state.addPropertyEventListener(this);
		this.communicate.addMessageEventListener(this);
		// Listeners are registered before super.init runs.
		super.init();
	}

	/**
	 * Does nothing currently.
	 */
	public void begin()
	{
	}

	/**
	 * Generates Taems task structures according to the current values of the State.
	 */
	public void reset()
	{
		makeAllStructures();
	}

        boolean first=true;

	/**
	 * Generates Taems task structures if this is the first pulse and any of
	 * the ObjTaems, ConTaems or SubTaems entries exist in the current State.
	 */
	public void pulse()
	{
            // This runs only on the first pulse, and only when nothing has been generated yet
            // through reset, setTaems or a message. The first flag is per instance, but NUM is
            // shared across instances.
            if(this.first && NUM==0) {
                this.first=false;
                String obj =(String)this.state.getProperty("ObjTaems");
                String con=(String)this.state.getProperty("ConTaems");
                String sub=(String)this.state.getProperty("SubTaems");
                
                if(obj!=null || con!=null || sub!=null) {
                    makeAllStructures();
                }
            }
	}

	/**
	 * Sets the Keep Commitments flag.
	 * @see #KEEPCOMMITS
	 * @param t If true, previous commitments are transfered to the new
	 * task structure, else they are ignored.
	 */
	public void setKeepCommits(boolean t)
	{
		this.commits = t;
	}

	public boolean getKeepCommits()
	{
		return this.commits;
	}

	/**
	 * Sets whether or not <tt>Taems.retargetAttributes</tt> is called on all
	 * new task structures.
	 * @see #RETARGETATTRIBUTES
	 * @param t If true, retarget attributes is called.
	 */
	public void setRetargetAttributes(boolean t)
	{
		this.retattrib = t;
	}

	public boolean getRetargetAttributes()
	{
		return this.retattrib;
	}

	/**
	 * Calls <tt>updateTaemsAgentName</tt> on all new Taems objects if
	 * the agent specfied in the agent argument does not
	 * match the state Name.
	 * @see #updateTaemsAgentName
	 * @see #SETTAEMSNAME
	 * @param r If true, the agent name is set as needed.
	 */
	public void setSetName(boolean r)
	{
		this.setname = r;
	}

	public boolean getSetName()
	{
		return this.setname;
	}

	/**
	 * Sets whether or not the agent should expect to deal with
	 * multiple Taems structures concurrently.
	 * @see #MULTITAEMS
	 * @param m If true, multiple structures are supported.
	 */
	public void setMultiTaems(boolean m)
	{
		this.multitaems = m;

		// reset CONTAEMS and any others as needed
		if(getMultiTaems())
		{
			// These assignments change static fields, so switching the mode renames the State keys
			// for every instance. In multi mode the keys hold a Hashtable keyed by label instead
			// of a single Taems. Anything stored under the old key is not looked at again by
			// storeTaems, removeTaems or findTaems.
			this.CONTAEMS = "ConTaemsTasks";
			this.SUBTAEMS = "SubTaemsTasks";
			this.OBJTAEMS = "ObjTaemsTasks";
		}
		else
		{
			this.CONTAEMS = "ConTaemsTask";
			this.SUBTAEMS = "SubTaemsTask";
			this.OBJTAEMS = "ObjTaemsTask";
		}
	}

	public boolean getMultiTaems()
	{
		return this.multitaems;
	}

	/**
	 * Returns the current reader object.
	 * @see taems.parser.ReadTTaems
	 * @return The reader.
	 */
	public ReadTTaems getReader()
	{
		return this.reader;
	}

	/**
	 * Generates a task structure using State.getExtendedEntryReader.
	 * @param name The entry name.
	 * @see #log
	 * @see #state
	 * @see #reader
	 * @see taems.parser.ReadTTaems#readTTaems
	 * @return The read Taems structure, or null.
	 */
	public synchronized Taems readTTaems(String name)
	{
		Taems taems=null;

		// Both overloads synchronize on this component, so two parses never use the shared reader
		// at the same time.
		this.log.log("Reading Taems file entry "+name,3,this.FAC_ORGDES);
		try
		{
			BufferedReader file=this.state.getExtendedEntryReader(name);
			// When the State has no readable entry for this name, the method returns null before
			// any parse.
			if(file==null)
			{
				this.log.log("Error reading from ttaems file: "+name,0,this.FAC_ORGDES);
				return null;
			}
			else this.log.log("Starting Taems parse",5,this.FAC_ORGDES);
			// get the specific structure:
			taems=this.reader.readTTaems(file);
			this.log.log("Finished Taems parse",5,this.FAC_ORGDES);
			file.close();

			if(taems!=null)
			{
				// Attributes are retargeted before the agent name is updated. This matches the
				// order used in setTaems.
				if(getRetargetAttributes()) taems.retargetAttributes();
				if(getSetName()) updateTaemsAgentName(taems);
			}
		}
		catch(IOException ex)
		{
			// An IOException is logged rather than thrown. The method returns whatever was parsed
			// before the failure, or null.
			this.log.log("Error: Taems file error: "+ex,0,this.FAC_ORGDES);
		}
		this.log.log("Finished reading Taems file",5,this.FAC_ORGDES);
		return taems;
	}

	/**
	 * Creates a task structure using the supplied <tt>StringReader</tt>.
	 * @see #log
	 * @see #state
	 * @see #reader
	 * @see taems.parser.ReadTTaems#readTTaems
	 * @see java.io.StringReader
	 * @param read The string-based Taems generation text.
	 * @return The read Taems structure, or null.
	 */
	public synchronized Taems readTTaems(StringReader read)
	{
		Taems taems=null;

		this.log.log("Starting Taems parse",5,this.FAC_ORGDES);
		taems=this.reader.readTTaems(read);
		this.log.log("Finished Taems parse",5,this.FAC_ORGDES);
		if(taems!=null)
		{
			if(getRetargetAttributes()) taems.retargetAttributes();
			// fixup Taems names
			if(getSetName()) updateTaemsAgentName(taems);
		}
		this.log.log("Finished reading Taems file",5,this.FAC_ORGDES);
		return taems;
	}

	/**
	 * This method will set all node owner parameters to match the given
	 * agent's name.  To properly use this it is necessary to create a
	 * Taems file which has a default agent name (such as <tt>PRIMARY</tt>)
	 * and to specify the agent name on all other non-virtual nodes which
	 * are owned by agents other than the default and the local agent.
	 * <p>
	 * This is particularly useful if the Taems structure will be used
	 * by multiple agents - where the primary agent should be set to the
	 * local name when the structure is loaded.  The current State
	 * <tt>Name</tt> parameter is used as the new agent name.
	 * @param taems The Taems structure.
	 */
	public void updateTaemsAgentName(Taems taems)
	{
		if(taems==null)
		{
			this.log.log("Warning: updateTaemsAgentName given null task structure",0,this.FAC_ORGDES);
			return;
		}

		String agentname=(String)this.state.getProperty("Name");
		Agent agent=new Agent(agentname);

		// The old primary agent is captured before setAgent runs. Nodes are then compared against
		// the old name, not the new one.
		Agent oldagent=taems.getAgent();// get primary agent name
		// if taems structure doesn't have a primary agent name, we have a problem:
		if(oldagent!=null)
		{
			// When the State name already matches, nothing is renamed. This makes repeated calls
			// cheap.
			if(oldagent.matches(agent))
			{
				this.log.log("New name "+oldagent.getLabel()+" matches old, no update performed.",5,this.FAC_ORGDES);
				return;
			}
			this.log.log("Updating taems name from "+oldagent.getLabel()+" to "+agent.getLabel(),5,this.FAC_ORGDES);
			taems.setAgent(agent);

			Node n;
			Enumeration e=taems.getAllNodes();
			while(e.hasMoreElements())
			{
				n=(Node)e.nextElement();
				// Nodes with no agent are left unchanged. Resources are expected to have no agent,
				// so only non-resource nodes are warned about.
				if(n.getAgent()==null)
				{
					if(!(n instanceof Resource)) this.log.log("Warning, node "+n.getLabel()+" has no agent specified.",1,this.FAC_ORGDES);
				}
				else
				{
					if((n instanceof TaskBase))
					{
						// Non-local tasks keep their agent even when it matches the old primary
						// name. Only local tasks and non-task nodes are renamed.
						if(!((TaskBase)n).isNonLocal())
						{
							if(n.getAgent().matches(oldagent)) n.setAgent(agent);
						}
					}
					else if(n.getAgent().matches(oldagent)) n.setAgent(agent);
				}
			}
		}
		else this.log.log("Warning, original agent name is not set in Taems object "+taems.getLabel()+", aborting SetTaemsName",2,this.FAC_ORGDES);
	}

	/**
	 * Copies all Commitments from the oldTaems to the newTaems - if the
	 * copy matches a Commitment already in the newTaems, it is skipped.
	 * <p>
	 * Note that this call is not very efficient at the moment -  using Taems Commitment matches
	 * and adding Virtual Tasks.
	 * @see #KEEPCOMMITS
	 * @see taems.Commitment#matches
	 * @see taems.VirtualTaskBase
	 * @param oldTaems The source Taems structure.
	 * @param newTaems The target Taems structure, which will have the commitments added to it.
	 */
	public void copyOldCommitments(Taems oldTaems, Taems newTaems)
	{
		// no old task structure?
		if(oldTaems==null) return;
		// no new task structure?
		if(newTaems==null) return;

		Commitment oldcom;
		Commitment newcom;
		Commitment tempcom;
		boolean found;
		Enumeration olde=oldTaems.getCommitments();
		Enumeration newe;
		// Every old commitment is compared with every new one, so the cost grows as old count ×
		// new count. For example, 10 old and 20 new commitments take up to 200 matches calls.
		// Copies added during this loop are part of the new structure's commitments, and later old
		// commitments are compared against them.
		while(olde.hasMoreElements())
		{
			oldcom=(Commitment)olde.nextElement();

			// see if the old commitment is in the new structure:
			found=false;
			newe=newTaems.getCommitments();
			while(newe.hasMoreElements())
			{
				newcom=(Commitment)newe.nextElement();

				if(oldcom.matches(newcom))
				{
					found=true;
					break;
				}
			}

			// if not found, copy it:
			if(!found)
			{
				// copy old commitment into new structure:
				tempcom=(Commitment)oldcom.clone();

				// convert local task references to Virtual tasks:
				Vector tasks=new Vector();
				// Task references are rebuilt as VirtualTaskBase objects from each node's label
				// and agent. After that, the copied commitment holds no node objects from the old
				// structure.
				Enumeration tempe=tempcom.getTasks();
				Node n;
				while(tempe.hasMoreElements())
				{
					n=(Node)tempe.nextElement();
					tasks.addElement(new VirtualTaskBase(n.getLabel(),n.getAgent()));
				}
				tempcom.setTaskVector(tasks);

				// add the copied commitment
				newTaems.addCommitment(tempcom);
			}
		}
	}

	/**
	 * Calls <tt>makeObjectiveStructure</tt>, <tt>makeSubjectiveStructure</tt>,
	 * and <tt>makeConditionalStructure</tt> for each view specified in the State.
	 * The generated structures are added to <tt>allstructs</tt>.
	 * @see #makeConditionalStructure
	 * @see #makeSubjectiveStructure
	 * @see #makeObjectiveStructure
	 */
	public void makeAllStructures()
	{
		// NUM is incremented before building, so all three views from one call get the same
		// default label suffix.
		this.NUM++;

		Taems t;
		String obj =(String)this.state.getProperty("ObjTaems");
		String con=(String)this.state.getProperty("ConTaems");
		String sub=(String)this.state.getProperty("SubTaems");

		t=null;
                // The order is objective, subjective, then conditioned. A null result, from no
                // file name or a failed read, is not recorded. Because storeTaems can return an
                // already stored object, the same object can appear in allstructs more than once.
                if(obj!=null) t=makeObjectiveStructure(true);
		if(t!=null) this.allstructs.addElement(t);

		t=null;
		if(sub!=null) t=makeSubjectiveStructure(true);
		if(t!=null) this.allstructs.addElement(t);

		t=null;
                if(con!=null) t=makeConditionalStructure(true);
		if(t!=null) this.allstructs.addElement(t);
	}

	/**
	 * Removes all the Taems structures in the local allstructs vector are removed as per
	 * <tt>removeTaems</tt>.
	 * @see #removeTaems
	 * @see #allstructs
	 */
	public void removeAllStructures()
	{
		Enumeration e=this.allstructs.elements();
		Taems t;
		while(e.hasMoreElements())
		{
			t=(Taems)e.nextElement();

			// use default remove process:
			removeTaems(t);
		}
		// remove all Taems objects we are keeping track of
		this.allstructs.removeAllElements();
	}

	/**
	 * This method will add a local copy of the given task structure using
	 * <tt>storeTaems</tt> to all three views.  This is useful when the agent
	 * will participate in a distributed structure after sending out the
	 * objective view.
	 * @param taems The task structure.
	 * @see #handleNewObjectiveStructure
	 * @see #storeTaems
	 * @see #makeAllStructures
	 */
	public void setTaems(Taems taems)
	{
		this.NUM++;

		// don't bother handling null structures:
		if(taems!=null)
		{
			// control parameters, same as in makeXXX methods:
			if(getRetargetAttributes()) taems.retargetAttributes();
			if(getSetName()) updateTaemsAgentName(taems);
			// guarantee label:
			if((taems.getLabel()==null)||(taems.getLabel().equals(""))) taems.setLabel("Structure_"+this.NUM);

			// Create and store the conditioned view:
			Taems cond=(Taems)taems.clone();// make a copy for this view
			storeTaems(this.CONTAEMS,cond);

			// Create and store the subjective view:
			Taems subj=(Taems)taems.clone();// make a copy for this view
			storeTaems(this.SUBTAEMS,subj);

			// Create and store the objective view:
			handleNewObjectiveStructure(taems,true);
		}
		else this.log.log("setTaems called with null task structure",0,this.FAC_ORGDES);
	}

	/**
	 * Generates a reduced Taems structure, reading <tt>ConTaems</tt> from the
	 * current State.
	 * @param set Set the current structure as the conditioned view if true.
	 * @see #makeSubjectiveStructure
	 * @see #storeTaems
	 * @return The generated structure, or <tt>null</tt>.
	 */
	public Taems makeConditionalStructure(boolean set)
	{
		this.log.log("Generating conditional task structure",2,this.FAC_ORGDES);
		Taems task=null;
		String name=(String)this.state.getProperty("ConTaems");
		if(name!=null)
		{
			task=readTTaems(name);
			if(task==null) return null;

			// guarantee label:
			if((task.getLabel()==null)||(task.getLabel().equals(""))) task.setLabel("Structure_"+this.NUM);
			if(set) task=storeTaems(this.CONTAEMS,task);
			this.log.log("Generated conditioned task structure",5,this.FAC_ORGDES);
		}
		else
		{
			this.log.log("Warning: no conditioned view specified.",1,this.FAC_ORGDES);
			this.log.log("Conditioned generation failed",1,this.FAC_ORGDES);
		}

		return task;
	}

	/**
	 * Generates a reduced Taems structure, reading <tt>SubTaems</tt> from the
	 * current State.
	 * @param set Set the current structure as the subjective view if true.
	 * @see #makeConditionalStructure
	 * @see #storeTaems
	 * @return The generated structure, or <tt>null</tt>.
	 */
	public Taems makeSubjectiveStructure(boolean set)
	{
		this.log.log("Generating subjective task structure",2,this.FAC_ORGDES);
		Taems task=null;
		String name=(String)this.state.getProperty("SubTaems");
		if(name!=null)
		{
			task=readTTaems(name);
			if(task==null) return null;

			// guarantee label:
			if((task.getLabel()==null)||(task.getLabel().equals(""))) task.setLabel("Structure_"+this.NUM);
			if(set) task=storeTaems(this.SUBTAEMS,task);
			this.log.log("Generated subjective task structure",5,this.FAC_ORGDES);
		}
		else
		{
			this.log.log("Warning: no subjective view specified.",1,this.FAC_ORGDES);
			this.log.log("Subjective generation failed",1,this.FAC_ORGDES);
		}

		return task;
	}

	/**
	 * Generates a reduced Taems structure, reading <tt>ObjTaems</tt> from the
	 * current State.
	 * @param send Set the current structure to the simulator and objective view if true.
	 * @see #handleNewObjectiveStructure
	 * @see #storeTaems
	 * @see #makeSubjectiveStructure
	 * @return The generated structure, or <tt>null</tt>.
	 */
	public Taems makeObjectiveStructure(boolean send)
	{
		this.log.log("Generating objective task structure",2,this.FAC_ORGDES);
		Taems task=null;
		String name=(String)this.state.getProperty("ObjTaems");
		if(name!=null)
		{
			task=readTTaems(name);
			if(task==null) return null;

			// guarantee label:
			if((task.getLabel()==null)||(task.getLabel().equals(""))) task.setLabel("Structure_"+this.NUM);
			task=handleNewObjectiveStructure(task,send);
			this.log.log("Generated objective task structure",5,this.FAC_ORGDES);
		}
		else
		{
			this.log.log("Warning: no objective view specified.",1,this.FAC_ORGDES);
			this.log.log("Objective generation failed",1,this.FAC_ORGDES);
		}

		return task;
	}

	/**
	 * This method is used to handle the addition of objective stuctures.  In
	 * the base class version it is used to send an AddTaems message to the
	 * Simulator and to store the objective view locally as per the storeTaems
	 * call.
	 * <p>
	 * Note that in order to reduce the need to store all objective views, it
	 * is possible to send and then discard all but the last view if the agent
	 * does not handle multiple Taems structures (see setMultiTaems).
	 * @param send Set the current structure to the simulator and objective view if true.
	 * @see #OBJTAEMS
	 * @see #storeTaems
	 * @param obj The Taems structure.
	 * @return The objective view, as stored if storing is enabled.
	 */
	public Taems handleNewObjectiveStructure(Taems obj, boolean send)
	{
		KQMLMessage m;

		if(send)
		{
			// if not a multi-structure agent, remove the objective structure prior to adding the new one:
			if(!getMultiTaems())
			{
				// In single mode, a label other than the one sent last first clears every objective
				// structure from the simulator. The label sent last is re-added without any removal.
				if(!this.olabels.containsKey(obj.getLabel())) handleRemoveObjectiveStructure(null);
			}

			// create AddTaems message:
			m=new KQMLMessage("tell","(AddTaems "+obj.toString()+")","simulator");
			this.log.log("Sending objective task structure to simulator",3,this.FAC_ORGDES);
			this.communicate.sendMessage(m);
			// it's cheaper to just set them all to true once - and if the structure is re-added, it doesn't technically matter:
			this.olabels.put(obj.getLabel(),new Boolean(true));
		}

		// Checking hasProperty first guards the Boolean cast. When the parameter is absent or
		// false, the objective view is sent but not kept locally.
		if(this.state.hasProperty(STOREOBJTASK))
		{
			// check state for storage preference:
			boolean objs=((Boolean)this.state.getProperty(STOREOBJTASK)).booleanValue();
			if(objs)
			{
				obj=storeTaems(this.OBJTAEMS,obj);
			}
		}

		return obj;
	}

	/**
	 * This method is used to handle the removal of objective stuctures.  In
	 * the base class version it is used to send a RemoveTaems message to the
	 * Simulator.
	 * @param label The label of the structure to remove, or null to remove all.
	 */
	public void handleRemoveObjectiveStructure(String label)
	{
		KQMLMessage m;

		// Passing null sends a remove-all and forgets every sent label; a named removal drops
		// only its own label from olabels.
		this.log.log("Removing objective task structure "+label+" from simulator",3,this.FAC_ORGDES);
		// create RemoveTaems message:
		if(label==null)
		{
			m=new KQMLMessage("tell","(RemoveTaems)","simulator");
			this.olabels.clear();
		}
		else
		{
			// send only specific structure:
			m=new KQMLMessage("tell","(RemoveTaems "+label+")","simulator");
			// remove the specific one
			this.olabels.remove(label);
		}
		this.communicate.sendMessage(m);
	}

	/**
	 * This method is used by the make*Structure methods to store a new Taems structure.
	 * It updates the State under the supplied name/id with either a new or modified
	 * Taems object.<br>
	 * <p>
	 * <b>Single Taems Agents</b><br>
	 * If a single handler is used, the commitments from the pre-existing structure
	 * are transfered onto the new structure (see setKeepCommits).
	 * <p>
	 * <b>Multi-Taems Agents</b><br>
	 * In the case of multiple task structure handling agents (see setMultiTaems)
	 * a hashtable is maintained to map the Taems label to the Taems structure object.<br>
	 * If the structure already exists it is fused with the new one (see Taems.importTaems),
	 * but only if the Taems have the same labels, otherwise the old hashtable entry is
	 * completely replaced.  Commitments are copied as per the single agent behavior.
	 * <p>
	 * @param type The type of structure, the State parameter name.
	 * @param taems The generated Taems structure.
	 * @see #CONTAEMS
	 * @see #SUBTAEMS
	 * @see #OBJTAEMS
	 * @see #setMultiTaems
	 * @see #getMultiTaems
	 * @see #setKeepCommits
	 * @see #getKeepCommits
	 * @see taems.Taems#importTaems
	 * @return The current Taems object - this may differ from the one given if it was imported into an existing structure.
	 */
	public Taems storeTaems(String type, Taems taems)
	{
		Taems exist=null;

		this.log.log("Storing task structure "+type,3,this.FAC_ORGDES);
		if(getMultiTaems())
		{
			// do more work - multiple task structures existing concurrently
			// single agent types can skip all this

			// verify Taems label:
			if(taems.getLabel()==null)
			{
				this.log.log("Warning: Taems structure has no label",1,this.FAC_ORGDES);
				taems.setLabel("Unknown");
			}

			// This Hashtable is updated in place and then written back through setProperty, so
			// listeners see the whole table. When the type has no table yet, a new empty one is
			// started.
			Hashtable ht=(Hashtable)this.state.getProperty(type);
			if(ht==null) ht=new Hashtable();

			// verify/update hashtable
			exist=(Taems)ht.get(taems.getLabel());
			if((exist==null)||(!(exist instanceof Taems)))
			{
				this.log.log("Adding new task structure into hashtable",4,this.FAC_ORGDES);
				exist=taems;
			}
			else
			{
				// copy old commits from old view
				if(getKeepCommits()) copyOldCommitments(exist,taems);

				// if labels match, import new items into old Taems:
				if((exist.getLabel()!=null)&&(exist.getLabel().equals(taems.getLabel())))
				{
					this.log.log("Importing new task structure into existing table entry for "+exist.getLabel(),4,this.FAC_ORGDES);
					exist.importTaems(taems);
				}
				else
				{
					this.log.log("Adding new task structure into hashtable",4,this.FAC_ORGDES);
					exist=taems;
				}
			}
			// store new value in state as needed
			ht.put(exist.getLabel(),exist);
			this.state.setProperty(type,ht,exist.getLabel());
		}
		else
		{
			// only handles a single Taems structure

			// verify/update Taems object
			exist=(Taems)this.state.getProperty(type);
			// The cast runs before this test, so the instanceof clause only ever sees a Taems or
			// null.
			if((exist==null)||(!(exist instanceof Taems)))
			{
				this.log.log("Adding new task structure to state",4,this.FAC_ORGDES);
				exist=taems;
			}
			else
			{
				// copy old commits from old view
				if(getKeepCommits()) copyOldCommitments(exist,taems);

				// if labels match, import new items into old Taems:
				if((exist.getLabel()!=null)&&(exist.getLabel().equals(taems.getLabel())))
				{
					this.log.log("Importing new task structure into existing "+exist.getLabel(),4,this.FAC_ORGDES);
					exist.importTaems(taems);
				}
				else
				{
					this.log.log("Adding new task structure to state",4,this.FAC_ORGDES);
					exist=taems;
				}
			}
			this.state.setProperty(type,exist,exist.getLabel());
		}

		return exist;
	}

	/**
	 * This method will remove the Taems structure from the State.<p>
	 * <b>Single Taems Agents.</b><br>
	 * The first view property holding exactly this structure is removed from the State.
	 * <p>
	 * <b>Multi-Taems Agents.</b><br>
	 * If the Taems structure is found in a label hashtable entry (see getMultiTaems),
	 * the entry is removed completely from the hashtable.
	 * <p>
	 * If in either situation the structure does not exist in the State no
	 * action is taken.
	 * @param taems The Taems structure to remove.
	 * @see #CONTAEMS
	 * @see #SUBTAEMS
	 * @see #OBJTAEMS
	 */
	public void removeTaems(Taems taems)
	{
		// search existing types
		String types[] =
		{
			this.CONTAEMS,
			this.SUBTAEMS,
			this.OBJTAEMS
		};

		this.log.log("Removing task structure "+taems.getLabel(),3,this.FAC_ORGDES);
		// if not handling multiple taems:
		if(!getMultiTaems())
		{
			// remove using identity tests
			Taems t;

			// In single mode the match is by identity, and only the first view key holding this
			// exact object is removed.
			for(int i=0;i<types.length;i++)
			{
				t=(Taems)this.state.getProperty(types[i]);
				if((t!=null)&&(t==taems))
				{
					this.state.removeProperty(types[i]);
					return;// all done
				}
			}
		}
		else
		{
			// handling multiple Taems, check each type's hashtable:
			Hashtable ht;
			for(int i=0;i<types.length;i++)
			{
				ht=(Hashtable)this.state.getProperty(types[i]);
				if(ht!=null)
				{
					// check all elements
					Enumeration e=ht.keys();
					String key;
					Taems t;
					while(e.hasMoreElements())
					{
						key=(String)e.nextElement();
						t=(Taems)ht.get(key);
						// The match is by identity. After a hit the scan of this table stops, but
						// the other view types are still searched, so the structure is removed
						// from every table that holds it.
						if(t==taems)
						{
							ht.remove(key);
							this.state.setProperty(types[i],ht);
							break;// out of while loop -- all done with this type
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the Taems structure from the State that contains the specified node.
	 * This uses the <tt>findNodes</tt> method of the Taems object along with node equivalence tests.
	 * @see taems.Taems#findNodes
	 * @param n The node to search for.
	 * @see #CONTAEMS
	 * @see #SUBTAEMS
	 * @see #OBJTAEMS
	 * @return The structure, or null if not found.
	 */
	public Taems findTaems(Node n)
	{
		// search existing types
		String types[] =
		{
			this.CONTAEMS,
			this.SUBTAEMS,
			this.OBJTAEMS
		};

		Vector v=new Vector();
		this.log.log("Looking for the structure containing node "+n.getLabel(),3,this.FAC_ORGDES);

		// build up a vector of Taems structures
		if(getMultiTaems())
		{
			for(int i=0;i<types.length;i++)
			{
				Hashtable ht=(Hashtable)this.state.getProperty(types[i]);
				if(ht!=null)
				{
					Enumeration e=ht.elements();
					while(e.hasMoreElements()) v.addElement(e.nextElement());
				}
			}
		}
		else
		{
			Taems taems;
			for(int i=0;i<types.length;i++)
			{
				taems=(Taems)this.state.getProperty(types[i]);
				if(taems!=null) v.addElement(taems);
			}
		}

		Taems taems;
		Enumeration e=v.elements();
		Enumeration en;
		while(e.hasMoreElements())
		{
			taems=(Taems)e.nextElement();
			this.log.log("Looking at "+taems.getLabel(),4,this.FAC_ORGDES);
			en=taems.findNodes(n);
			while(en.hasMoreElements())
			{
				// findNodes can return equivalent nodes from other structures. Only the identical
				// node object counts as found. Because conditioned, subjective and objective are
				// searched in that order, the first identical match wins.
				if(n==en.nextElement())// found by referential matching
				{
					this.log.log("Found node in "+taems.getLabel(),3,this.FAC_ORGDES);
					return taems;
				}
				else this.log.log("Found matching but not equal node in "+taems.getLabel()+": "+n,4,this.FAC_ORGDES);
			}
		}

		this.log.log("Could not find node.",3,this.FAC_ORGDES);
		return null;// couldn't find it
	}

	/**
	 * Displays the given view.  This method can also be used to set Taems
	 * views in the client.
	 * @param f The window in question (if null, a new window is created).
	 * @param taems The Taems object, or a Hashtable of Taems objects.
	 * @param title The title of the window.
	 * @return The display window.
	 */
	public JFrame displayTaems(JFrame f, Object taems, String title)
	{
		// The cast requires the DisplayTaems property to be set; the constructor registers it with
		// a default of true. Without a GUI, the frame is returned unchanged, possibly null.
		if((hasGUI())&&(((Boolean)this.state.getProperty(DISPLAYTAEMS)).booleanValue()))
		{
			this.log.log("Displaying Taems: "+title,3,this.FAC_ORGDES);
			if(f==null)
			{
				this.log.log("Creating new window for "+title,3,this.FAC_ORGDES);

				// create display frame
				if(State.hasComponent("WindowManager"))
				{
					WindowManager wm=(WindowManager)this.state.findComponent("WindowManager");
					f=wm.createWindow(title+" Taems Views");
				}
				else f=new JFrame(title+" Taems Views");
				f.setJMenuBar(new JMenuBar());
				f.getContentPane().setLayout(new BorderLayout());
				// resize
				f.setSize(new Dimension(640,460));
				// create taems display panel and add
				JPanel p=new JPanel();
				p.setLayout(new CardLayout());
				// The card panel is placed at content index 0, and later updates fetch it back by
				// that index.
				f.getContentPane().add(p,BorderLayout.CENTER,0);

				// When a WindowManager exists, showing the window is left to it.
				if(!State.hasComponent("WindowManager")) f.setVisible(true);// else, WindowManager displays it
			}

			// add new taems - we can get a Taems object or a Hashtable of Taems objects:
			Hashtable structs=null;
			// A single Taems is wrapped in a one-entry table keyed by the title, so both kinds of
			// input use the same loop below.
			if(taems instanceof Taems)
			{
				structs=new Hashtable(1);
				structs.put(title,taems);
			}
			else if(taems instanceof Hashtable) structs=(Hashtable)taems;
			else
			{
				this.log.log("Warning, attempt to add unknown object to Taems Views: "+taems,1,this.FAC_ORGDES);
				return f;
			}

			JMenu menu=null;
			for(int i=0;i<f.getJMenuBar().getMenuCount();i++)
			{
				menu=f.getJMenuBar().getMenu(i);
				if(menu.getText().equals(title)) break;
				else menu=null;
			}
			if(menu==null)
			{
				menu=new JMenu(title);
				f.getJMenuBar().add(menu);
			}
			// The menu and the card panel are cleared on every call, so the window always reflects
			// the latest set of structures.
			menu.removeAll();
			JPanel p=(JPanel)f.getContentPane().getComponent(0);
			p.removeAll();
			Taems t;
			Enumeration e=structs.keys();
			while(e.hasMoreElements())
			{
				String key=(String)e.nextElement();
				t=(Taems)structs.get(key);
				// Card names are the title followed by the key, and the menu listener uses the
				// same string to select the card.
				p.add(title+key,t);
				JMenuItem item=new JMenuItem(key);
				myMenuDragMouseListener l=new myMenuDragMouseListener(p,title+key);
				item.addMenuDragMouseListener(l);
				item.addActionListener(l);
				menu.add(item);
			}

			f.validate();
			return f;
		}
		else return f;
	}

	/**
	 * Switches the card panel to one structure when its menu item is chosen.
	 */
	class myMenuDragMouseListener implements MenuDragMouseListener, ActionListener
	{
		JPanel panel;
		String key;

		public myMenuDragMouseListener(JPanel p, String k)
		{
			this.panel=p;
			this.key=k;
		}

		public void menuDragMouseEntered(MenuDragMouseEvent e)
		{
		}

		public void menuDragMouseExited(MenuDragMouseEvent e)
		{
		}

		public void menuDragMouseDragged(MenuDragMouseEvent e)
		{
		}

		/**
		 * Releasing a menu drag over an item switches the visible card, as choosing the item
		 * does; the other drag callbacks do nothing.
		 */
		public void menuDragMouseReleased(MenuDragMouseEvent e)
		{
			((CardLayout)this.panel.getLayout()).show(this.panel,this.key);
		}

		public void actionPerformed(ActionEvent e)
		{
			((CardLayout)this.panel.getLayout()).show(this.panel,this.key);
		}
	}

	/**
	 * Does nothing.
	 */
	public void messageSent(MessageEvent e)
	{
	}

	/**
	 * This function handles simulator messages indicating new views.
	 * This takes 'tell (GenerateTaskStructure <x>)' messages, where <x> is one of:<br>
	 * <li><code>All</code></li>
	 * <li><code>Objective</code></li>
	 * <li><code>Subjective</code></li>
	 * <li><code>Conditional</code></li>
	 * @see #makeAllStructures
	 * @see #makeObjectiveStructure
	 * @see #makeSubjectiveStructure
	 * @see #makeConditionalStructure
	 */
	public void messageReceived(MessageEvent e)
	{
		// only handle messages from the simulator connection
		if(e.getConnection().getType()!=1) return;
		KQMLMessage m=(KQMLMessage)e.getMessage();
		String perf,data;

		perf=m.getPerformative();
		if(perf.equalsIgnoreCase("tell"))
		{
			String key=m.contentWord();
			if(key.equalsIgnoreCase("GenerateTaskStructure"))
			{
				// determine what to generate:
				data=m.contentData();

				// The view names are compared without regard to case. Each generated view is
				// stored, or sent in the objective case, exactly as if called directly.
				if(data.equalsIgnoreCase("All")) makeAllStructures();
				else if(data.equalsIgnoreCase("Objective")) makeObjectiveStructure(true);
				else if(data.equalsIgnoreCase("Subjective")) makeSubjectiveStructure(true);
				else if(data.equalsIgnoreCase("Conditional")) makeConditionalStructure(true);
				else this.log.log("Unknown view "+data+" cannot be generated",1,this.FAC_ORGDES);
			}
		}
	}

	/**
	 * Used to update the displays if View changes, or to update the local parameter values.
	 * @param e The PropertyEvent.
	 * @see #displayTaems
	 */
	public void propertyChanged(PropertyEvent e)
	{
		// Keys are compared without regard to case. Because several of the tests below can match,
		// one event may trigger more than one action.
		String key=e.getKey().toString();

		// taems changes - note this may call code that users override -- thus granting them powerful control
		if(key.equalsIgnoreCase(this.SUBTAEMS))
		{
			// remove objective structures whose labels are no longer present
			if(getMultiTaems())
			{
				Hashtable h;
				h=(Hashtable)e.getProperty();
				// for each old key: if not in new hash, cancel it
				Enumeration en=this.olabels.keys();
				while(en.hasMoreElements())
				{
					Object k=en.nextElement();
					if(!h.containsKey(k)) handleRemoveObjectiveStructure((String)k);
				}
			}

			this.sdisplay=displayTaems(this.sdisplay,e.getProperty(),"Subjective");
		}
		// taems changes - note this may call code that users override -- thus granting them powerful control
		if(key.equalsIgnoreCase(this.CONTAEMS))
		{
			this.cdisplay=displayTaems(this.cdisplay,e.getProperty(),"Conditioned");
		}
		// taems changes - note this may call code that users override -- thus granting them powerful control
		if(key.equalsIgnoreCase(this.OBJTAEMS))
		{
			this.odisplay=displayTaems(this.odisplay,e.getProperty(),"Objective");
		}
		// agent name control
		if(key.equalsIgnoreCase(SETTAEMSNAME)) setSetName(((Boolean)e.getProperty()).booleanValue());
		// multi-taems support
		if(key.equalsIgnoreCase(MULTITAEMS)) setMultiTaems(((Boolean)e.getProperty()).booleanValue());
		// commitment retention
		if(key.equalsIgnoreCase(KEEPCOMMITS)) setKeepCommits(((Boolean)e.getProperty()).booleanValue());
		// retarget attributes
		if(key.equalsIgnoreCase(RETARGETATTRIBUTES)) setRetargetAttributes(((Boolean)e.getProperty()).booleanValue());
	}

	/**
	 * This method calls <tt>propertyChanged</tt>.
	 * @see #propertyChanged
	 */
	public void propertyRemoved(PropertyEvent e)
	{
		// Removal goes through the same path as a change, so the handlers above also see removal
		// events.
		propertyChanged(e);
	}

	/**
	 * This method calls <tt>propertyChanged</tt>.
	 * @see #propertyChanged
	 */
	public void propertyAdded(PropertyEvent e)
	{
		propertyChanged(e);
	}
}
