/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.Serializable;
import java.util.Vector;

public class Item implements Serializable
{
  private final String name;
  private Vector<Object> values = new Vector<>();

  /** A null value gives an empty item, a Vector its elements. */
  Item(String name, Object value)
  {
    this.name = name;
    if (value instanceof Vector)
      values.addAll((Vector<?>) value);
    else if (value != null)
      values.add(value);
  }

  public String getName()
  {
    return name;
  }

  public Vector<Object> getValues()
  {
    return new Vector<>(values);
  }

  public void setValues(Vector values)
  {
    this.values = new Vector<Object>(values);
  }

  public void setDateTimeValue(DateTime dateTime)
  {
    values = new Vector<>();
    values.add(dateTime);
  }
}
