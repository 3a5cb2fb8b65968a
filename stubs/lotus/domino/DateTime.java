/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.Serializable;
import java.util.Date;

public class DateTime implements Serializable
{
  private final Date date;

  DateTime(Date date)
  {
    this.date = new Date(date.getTime());
  }

  public Date toJavaDate()
  {
    return new Date(date.getTime());
  }

  public String toString()
  {
    return date.toString();
  }
}
