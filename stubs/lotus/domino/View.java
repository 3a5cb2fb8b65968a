/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Shows the documents whose item holds one of the values. */
public class View implements Serializable
{
  private final Database database;
  final String item;
  final List<String> values;

  View(Database database, String item, List<String> values)
  {
    this.database = database;
    this.item = item;
    this.values = new ArrayList<>(values);
  }

  public ViewEntryCollection getAllEntries()
  {
    List<Document> shown = new ArrayList<>();
    DocumentCollection all = database.getAllDocuments();
    for (int i = 1; i <= all.getCount(); i++)
      if (values.contains(all.getNthDocument(i).getItemValueString(item)))
        shown.add(all.getNthDocument(i));
    return new ViewEntryCollection(shown);
  }
}
