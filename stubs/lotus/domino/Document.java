/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class Document implements Serializable
{
  private final Database database;
  final String noteId;
  final boolean designNote;
  private final String universalId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
  private final Map<String, Item> items = new LinkedHashMap<>();
  private DateTime lastModified;

  Document(Database database, String noteId, boolean designNote)
  {
    this.database = database;
    this.noteId = noteId;
    this.designNote = designNote;
  }

  /** The item's first value as text, "" for an item the document lacks. */
  public String getItemValueString(String name)
  {
    Vector<Object> values = getItemValue(name);
    return values.isEmpty() ? "" : String.valueOf(values.get(0));
  }

  public Vector<Object> getItemValue(String name)
  {
    Item item = items.get(name);
    return item == null ? new Vector<>() : item.getValues();
  }

  public Vector<Item> getItems()
  {
    return new Vector<>(items.values());
  }

  public String getUniversalID()
  {
    return universalId;
  }

  /** The time of the last save. */
  public DateTime getLastModified()
  {
    return lastModified;
  }

  public Item replaceItemValue(String name, Object value)
  {
    Item item = new Item(name, value);
    items.put(name, item);
    return item;
  }

  /** Saves a copy with all items and a new universal ID in the target. */
  public Document copyToDatabase(Database target) throws NotesException
  {
    Document copy = target.createNote(designNote);
    for (Item item : items.values())
      copy.replaceItemValue(item.getName(), item.getValues());
    copy.save();
    return copy;
  }

  public boolean save() throws NotesException
  {
    lastModified = new DateTime(new Date());
    database.save(this);
    return true;
  }

  public boolean save(boolean force) throws NotesException
  {
    return save();
  }

  public boolean remove(boolean force) throws NotesException
  {
    database.remove(this);
    return true;
  }
}
