/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

public class NotesException extends Exception
{
  public final int id;

  public NotesException(int id, String text)
  {
    super(text);
    this.id = id;
  }
}
