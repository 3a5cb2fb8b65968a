/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

public class AgentContext
{
  private final DocumentCollection unprocessed;

  AgentContext(DocumentCollection unprocessed)
  {
    this.unprocessed = unprocessed;
  }

  /** The documents the user selected. */
  public DocumentCollection getUnprocessedDocuments()
  {
    return unprocessed;
  }
}
