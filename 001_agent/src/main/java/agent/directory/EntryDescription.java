package agent.directory;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

import utilities.Expression;

/**
 * Stores each field as an Expression. checkEntry tests an Entry's fields against those
 * expressions.
 */
public class EntryDescription
  extends EntryBase
{
   public static final String ENTRYDESCRIPTION = "D";

   public EntryDescription(String agent)
   {
      super(ENTRYDESCRIPTION, agent);
   }

   public EntryDescription(String agent, String s) throws ParseException
   {
      super(ENTRYDESCRIPTION, agent);
      EntryBase theBase = EntryBase.fromString(s);

      if(theBase == null)
        throw new ParseException(
          "Error parsing EntryDescription: " + s, 0);

      setLabel(theBase.getLabel());
      setAgent(theBase.getAgent());
      if(!getType().equals(theBase.getType()))
        throw new ParseException("Incorrect type", 0);

      Enumeration e = theBase.getFieldNames();
      while(e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        String value = theBase.getField(key);
        // Validates the value; a malformed expression throws ParseException
        new Expression(value);
        // This calls the override below, so the value is parsed a second time.
        addField(key, value);
      }
   }

   public EntryDescription(String agent, Hashtable ht)
   {
      super(ENTRYDESCRIPTION, agent, ht);
   }

   /**
    * Also reached from EntryBase(type, agent, ht) by dynamic dispatch, so Hashtable values are
    * parsed too. A value that fails to parse throws IllegalArgumentException, so that no
    * description silently loses a field; the field keeps its old value.
    */
   public void addField(String name, String value)
   {
      try
      {
         Expression exp = new Expression(value);
         if(value == null)
           removeField(name);
         else
           table.put(name, exp);
      } 
      catch(ParseException pe)
      {
        throw new IllegalArgumentException("Error parsing expression: " + pe.toString());
      }
   }

   public void addField(String name, Expression exp)
   {
      if(exp == null)
        removeField(name);
      else
        table.put(name, exp);
   }

   /**
    * Rejects the entry as soon as any expression reports isFalse for its fields. A description
    * with no fields accepts every entry.
    */
   public boolean checkEntry(Entry e)
   {
       Expression exp;
       Enumeration values = getTable().elements();
       while (values.hasMoreElements())
       {
           // Both addField overloads store only Expressions, so the cast holds.
           exp = (Expression) values.nextElement();
           if (exp.isFalse(e.getTable()))
           {
               return false;
           }
       }
       return true;
   }
}
