/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Held in memory and written whole to its file on every change. */
public class Database implements Serializable
{
  private transient DbDirectory directory;
  private transient File file;
  private String title = "";
  private final Map<String, Integer> acl = new HashMap<>();
  /** Documents and design notes by note ID. */
  final Map<String, Document> notes = new LinkedHashMap<>();
  private final Map<String, Document> profiles = new HashMap<>();
  private final Map<String, View> views = new HashMap<>();
  private int lastNoteId;

  Database(DbDirectory directory, File file)
  {
    this.directory = directory;
    this.file = file;
  }

  static Database open(DbDirectory directory, File file) throws NotesException
  {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      Database database = (Database) in.readObject();
      database.directory = directory;
      database.file = file;
      return database;
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new NotesException(4005, "Cannot open database " + file + ": " + e);
    }
  }

  void write() throws NotesException
  {
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(this);
    }
    catch (IOException e)
    {
      throw new NotesException(4000, "Cannot write database " + file + ": " + e);
    }
  }

  /** Creates the database at path holding this one's views and design notes. */
  public Database createFromTemplate(String server, String path, boolean inherit) throws NotesException
  {
    // The server and inherit arguments are ignored here. In Domino, server names where the new
    // database is made and inherit decides whether it keeps taking design changes from the
    // template.
    Database copy = directory.createDatabase(path);
    for (Map.Entry<String, View> view : views.entrySet())
      copy.views.put(view.getKey(), new View(copy, view.getValue().item, view.getValue().values));
    for (Document note : notes.values())
      if (note.designNote)
        note.copyToDatabase(copy);
    copy.write();
    return copy;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title) throws NotesException
  {
    this.title = title;
    write();
  }

  public void grantAccess(String name, int level) throws NotesException
  {
    acl.put(name, level);
    write();
  }

  public int queryAccess(String name)
  {
    // A name missing from the ACL gives 0 here, whereas Domino gives it the access of the Default
    // entry.
    return acl.getOrDefault(name, 0);
  }

  public View createView(String name, String item, String... values) throws NotesException
  {
    View view = new View(this, item, Arrays.asList(values));
    views.put(name, view);
    write();
    return view;
  }

  public View getView(String name)
  {
    return views.get(name);
  }

  public Document createDocument()
  {
    return createNote(false);
  }

  public Document createMiscFormatNote()
  {
    return createNote(true);
  }

  Document createNote(boolean designNote)
  {
    return new Document(this, Integer.toHexString(++lastNoteId).toUpperCase(), designNote);
  }

  /** The same document on every call; views do not show it. */
  public Document getProfileDocument(String name, String key)
  {
    return profiles.computeIfAbsent(name + "/" + key, k -> createNote(false));
  }

  public NoteCollection createNoteCollection(boolean selectAll)
  {
    return new NoteCollection(this, selectAll);
  }

  public Document getDocumentByID(String noteId)
  {
    return notes.get(noteId);
  }

  public DocumentCollection getAllDocuments()
  {
    List<Document> documents = new ArrayList<>();
    for (Document note : notes.values())
      if (!note.designNote)
        documents.add(note);
    return new DocumentCollection(documents);
  }

  void save(Document document) throws NotesException
  {
    if (!profiles.containsValue(document))
      notes.put(document.noteId, document);
    write();
  }

  void remove(Document document) throws NotesException
  {
    notes.remove(document.noteId);
    profiles.values().remove(document);
    write();
  }
}
