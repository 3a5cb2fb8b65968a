/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.util.List;

public class ViewEntryCollection
{
  private final List<Document> documents;

  ViewEntryCollection(List<Document> documents)
  {
    this.documents = documents;
  }

  /** Deletes every document of the collection from its database. */
  public void removeAll(boolean force) throws NotesException
  {
    for (Document document : documents)
      document.remove(force);
  }
}
