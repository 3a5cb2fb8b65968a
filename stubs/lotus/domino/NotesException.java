/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

/** Nothing here reads the error number, so only the text is kept, as the message. */
public class NotesException extends Exception
{
  public NotesException(int id, String text)
  {
    super(text);
  }
}
