/*
 * Stores a labelled, agent-owned set of named fields in a Hashtable and converts it to and from
 * the text form "[type agent label[key:value|...]]". Subclasses fix the type and may store other
 * value objects, which getField returns as text. equals compares label, agent and every field
 * value. matches ignores values and compares only label, agent and field names. hashCode uses the
 * label alone, which equal objects share.
 */
package agent.directory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EntryBase
{
    protected Hashtable table = new Hashtable();
    /**
     * Shared by all instances: each construction takes the next number as its default label, even
     * when a parsing constructor then overwrites it.
     */
    protected static int NUM = 0;
    protected String type;
    protected String label;
    protected String agent;

    public EntryBase(String type, String agent)
    {
       setType(type);
       setLabel("" + (NUM++));
       setAgent(agent);
    }

    public EntryBase(String type, String agent, Hashtable ht)
    {
       // Copies through addField, so a subclass override handles every value; keys and values are
       // first turned into their toString text.
       this(type, agent);
       Enumeration keys = ht.keys();
       while(keys.hasMoreElements())
       {
           Object k = keys.nextElement();
           String key = k.toString();
           String value = ht.get(k).toString();
           addField(key, value);
       }
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getAgent() { return agent; }
    public void setAgent(String agent) { this.agent = agent; }
    protected String getType() { return type; }
    protected void setType(String t) { type = t; }

    public void addField(String name, String value)
    {
      // A null value removes the field instead, which keeps nulls out of the Hashtable, since its
      // put rejects them.
      if(value == null)
        removeField(name);
      else
        table.put(name, value);
    }

    public void removeField(String name)
    {
      table.remove(name);
    }

    public String getField(String name)
    {
       Object value = table.get(name);
       if(value != null)
       {
         // Values come back through toString, so a subclass that stores non-String objects still
         // reads back text.
         return value.toString();
       } else {
         return null;
       }
    }

    public boolean hasField(String name)
    {
       return getField(name) != null;
    }

    public Enumeration getFieldNames()
    {
       return table.keys();
    }

    protected Hashtable getTable()
    {
      return table;
    }

    /**
     * Same label, agent and fields, as well for Vector.contains and remove.
     */
    public boolean equals(Object o)
    {
       // Takes Object so that collections use it, then hands off to the EntryBase overload.
       return o instanceof EntryBase && equals((EntryBase) o);
    }

    public int hashCode()
    {
       return getLabel().hashCode();
    }

    public boolean equals(EntryBase e)
    {
       if(e == this)
       {
         return true;
       }
       if(!matches(e))
       {
         return false;
       }

       Enumeration keys = getFieldNames();
       while(keys.hasMoreElements())
       {
           String key = (String) keys.nextElement();
           String v1 = getField(key);
           String v2 = e.getField(key);
           // matches has already ensured that e holds this key, so only the values are compared
           // here.
           if(!v1.equals(v2))
           {
             return false;
           }
       }
       return true;
    }

    public boolean matches(EntryBase e)
    {
       if(e == this)
       {
         return true;
       }
       if(!getLabel().equals(e.getLabel()))
       {
         return false;
       }
       if(!getAgent().equals(e.getAgent()))
       {
         return false;
       }
       // Equal sizes plus every key of this being found in e means both hold the same field names;
       // for example, {a,b} against {a,c} fails on b.
       if(getTable().size() != e.getTable().size())
       {
         return false;
       }
       Enumeration keys = getFieldNames();
       while(keys.hasMoreElements())
       {
           String key = (String) keys.nextElement();
           if(!e.hasField(key))
           {
             return false;
           }
       }
       return true;
    }

    protected static EntryBase fromString(String s)
    {
        // Delimiters are returned as tokens, so each bracket, bar, colon and whitespace character
        // arrives on its own between the pieces of keys and values.
        StringTokenizer st = 
          new StringTokenizer(s, "[]|: \t\n\r", true);

        EntryBase retVal = null;
        while(st.hasMoreElements())
        {
          String token = st.nextToken();
          if(token.equals("["))
          {
            // Expects exactly one delimiter between type, agent and label, as toString writes
            // them; the two skipped tokens are those separators.
            token = st.nextToken();
            String type = token;
            st.nextToken();
            String agent = st.nextToken();
            st.nextToken();
            String name = st.nextToken();
            retVal = new EntryBase(type, agent);
            retVal.setLabel(name);

            // All basic field matching
            while(st.hasMoreElements())
            {
              // A "|" left over from the last value already starts the next field, so a new token
              // is read only otherwise.
              if(!(token.equals("|")))
                token = st.nextToken();

              // Token (key : (Expression))
              if(token.equals("[") || token.equals("|"))
              {
                String key = "";
                String value = "";

                // Token (key)
                while(st.hasMoreElements())
                {
                    token = st.nextToken();
                    // Token (:), or the "]" of an empty field list
                    if(token.equals(":") || token.equals("]"))
                    {
                      key = key.trim();
                      break;
                    } else {
                      // Keys are rebuilt from every token up to the colon, spaces included, and
                      // trimmed afterwards.
                      key = key + token;
                    }
                }
                // An empty list such as "[E a 3[]]" reaches "]" before any key and ends parsing
                // with no fields.
                if(token.equals("]"))
                  break;

                // Token (Expression)
                // Number of brackets in current expression
                int brackets = 0;
                // brackets counts the open nested "[", so "|" and "]" inside them stay in the
                // value; for example, "x:[1|2]" gives the value "[1|2]".
                while(st.hasMoreElements())
                {
                    token = st.nextToken();
                    // Token (]|)
                    if(token.equals("["))
                    {
                      // We have the beginning of a nested expression
                      brackets++;
                    }
                    else if(token.equals("]") || (token.equals("|") && brackets == 0))
                    {
                      // Check to see if we have come to the end of the
                      // expression; a "|" inside a nested "[...]" stays in the value
                      if(brackets == 0)
                        break;
                      else
                        brackets--;
                    }
                    // We now have a token in the expression
                    value = value + token;
                }
                // Add our field
                value = value.trim();
                // Trace of "[E a 7[x:1|y:2]]": the "|" after 1 ends x and leads straight to key y,
                // the first "]" ends value 2, and the next "]" leaves the loop.
                retVal.addField(key, value);
              }
              else if(token.equals("]"))
                {
                  break;
                }
            }
          }
        }

        // Null when the text holds no "[", which the parsing constructors in Entry turn into a
        // ParseException.
        return retVal;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();

      sb.append("[").append(getType()).append(" ");
      sb.append(getAgent()).append(" ");
      sb.append(getLabel());

      Enumeration e = getFieldNames();
      sb.append("[");
      while(e.hasMoreElements())
      {
         String key = (String) e.nextElement();
         String value = getField(key);
         sb.append(key).append(":" + value);
         // Fields are separated by "|" with none after the last, in Hashtable enumeration order.
         if(e.hasMoreElements())
           sb.append("|");
      }

      sb.append("]]");

      return sb.toString();
    }
}
