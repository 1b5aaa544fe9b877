/*
 * Directory entry of type "E" whose reserved field keys are listed below. It can be built empty,
 * from a Hashtable, or by parsing the bracketed text that EntryBase.toString writes.
 */
package agent.directory;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Entry
    extends EntryBase
{
  // Reserved keywords
    public static final String TYPE = "_Ty";
    public static final String LOCATION = "_Loc";
    public static final String TASK = "_Tk";
    public static final String NAME = "_Nm";
    public static final String COST = "_Cst";
    public static final String DURATION = "_Dur";
    public static final String TIME = "_Tim";
    public static final String QUALITY = "_Qua";
    public static final String RESOURCE = "_Res";
    public static final String AMOUNT = "_Amt";
    public static final String TTL = "_TTL";
    public static final String DIRECTORY = "_Dir";

    public static final String ENTRY = "E";

    public Entry(String agent)
    {
       super(ENTRY, agent);
    }

    public Entry(String agent, String s)
        throws ParseException
    {
       super(ENTRY, agent);
       // The parsed label and agent replace the ones super set, so the agent argument and the
       // freshly numbered label are discarded.
       EntryBase theBase = EntryBase.fromString(s);

       if(theBase == null)
           throw new ParseException("Error parsing Entry: " + s, 0);

       setLabel(theBase.getLabel());
       setAgent(theBase.getAgent());
       // Text whose type token is not "E", such as a "D" description, is rejected after parsing.
       if(!getType().equals(theBase.getType()))
           throw new ParseException("Incorrect type", 0);

       Enumeration e = theBase.getFieldNames();
       while(e.hasMoreElements())
       {
         String key = (String) e.nextElement();
         String value = theBase.getField(key);
         addField(key, value);
       }
    }

    public Entry(String agent, Hashtable ht)
    {
       // Keys and values are stored as their toString text.
       super(ENTRY, agent, ht);
    }
}
