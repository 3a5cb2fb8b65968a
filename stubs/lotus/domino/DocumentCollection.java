/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class DocumentCollection
{
  private final List<Document> documents;

  public DocumentCollection(List<Document> documents)
  {
    this.documents = new ArrayList<>(documents);
  }

  public int getCount()
  {
    return documents.size();
  }

  /** Counts from 1; null outside the collection. */
  public Document getNthDocument(int n)
  {
    return n >= 1 && n <= documents.size() ? documents.get(n - 1) : null;
  }

  /** Drops the document from this collection; its database keeps it. */
  public void deleteDocument(Document document)
  {
    documents.remove(document);
  }
}
