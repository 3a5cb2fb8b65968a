/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

/** The host hands in the session with setSession and then calls NotesMain. */
public abstract class AgentBase
{
  private Session session;

  public Session getSession()
  {
    return session;
  }

  public void setSession(Session session)
  {
    this.session = session;
  }

  public abstract void NotesMain();
}
