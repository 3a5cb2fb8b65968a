/*
 * Stand-in for the Domino host that runs agents: the example that starts JavaAgent here.
 * Usage: java -cp target/classes RunAgent DOCUMENTS_FILE [DATA_DIRECTORY]
 * It takes TempDeployDBDir and TempDeployDelete from the process environment, makes pernames.ntf
 * in the data directory (default notesdata) when it is missing, saves the documents of the file
 * (one a line, Item=value pairs split by ';') in source.nsf there as the selection, runs the agent
 * and prints what extras/deploy.nsf under the working directory holds.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class RunAgent
{
  public static void main(String[] args) throws Exception
  {
    File dataDirectory = new File(args.length > 1 ? args[1] : "notesdata");
    String directory = System.getenv(JavaAgent.TMP_DEPLOY_DB_DIR);
    run(dataDirectory, directory, System.getenv(JavaAgent.TMP_DEPLOY_DB_DELETES),
        Files.readAllLines(Paths.get(args[0])));
    try
    {
      print(new DbDirectory(dataDirectory).openDatabase(directory + JavaAgent.EXTRAS_DIR + File.separator + JavaAgent.DEPLOY));
    }
    catch (NotesException e)
    {
      System.out.println(e.getMessage());
    }
  }

  /** Does the host's part and returns the session the agent ran in. */
  public static Session run(File dataDirectory, String directory, String deletes, List<String> lines) throws NotesException
  {
    DbDirectory dbDirectory = new DbDirectory(dataDirectory);
    if (!new File(dataDirectory, JavaAgent.PERNAMES).exists())
    {
      Database template = dbDirectory.createDatabase(JavaAgent.PERNAMES);
      template.createView(JavaAgent.CERTIFICATES_VIEW, JavaAgent.FORM, JavaAgent.CERTIFIER, JavaAgent.CROSS_CERTIFICATE);
      for (String title : new String[] {JavaAgent.COMP_APP_XML, "Contacts Stylesheet.css"})
      {
        Document note = template.createMiscFormatNote();
        note.replaceItemValue(JavaAgent.COMP_APP_FIELD, title);
        note.save();
      }
    }
    Database source = dbDirectory.createDatabase("source.nsf");
    Vector<Document> selected = new Vector<>();
    for (String line : lines)
    {
      if (line.isBlank())
        continue;
      Document document = source.createDocument();
      for (String pair : line.split(";"))
      {
        String[] itemValue = pair.split("=", 2);
        document.replaceItemValue(itemValue[0].trim(), itemValue.length > 1 ? itemValue[1].trim() : "");
      }
      document.save();
      selected.add(document);
    }
    Session session = new Session(dataDirectory, new DocumentCollection(selected));
    if (directory != null)
      session.setEnvironmentVar(JavaAgent.TMP_DEPLOY_DB_DIR, directory);
    if (deletes != null)
      session.setEnvironmentVar(JavaAgent.TMP_DEPLOY_DB_DELETES, deletes);
    JavaAgent agent = new JavaAgent();
    agent.setSession(session);
    agent.NotesMain();
    return session;
  }

  private static void print(Database deployDb) throws NotesException
  {
    System.out.println("Title: " + deployDb.getTitle());
    System.out.println(JavaAgent.DEFAULT_ACL + " access: " + deployDb.queryAccess(JavaAgent.DEFAULT_ACL));
    NoteCollection notes = deployDb.createNoteCollection(false);
    notes.setSelectMiscFormatElements(true);
    notes.buildCollection();
    for (String id = notes.getFirstNoteID(); id.length() > 0; id = notes.getNextNoteID(id))
      System.out.println("Design note: " + deployDb.getDocumentByID(id).getItemValueString(JavaAgent.COMP_APP_FIELD));
    DocumentCollection documents = deployDb.getAllDocuments();
    for (int i = 1; i <= documents.getCount(); i++)
      print("Document", documents.getNthDocument(i));
    print("Profile " + JavaAgent.DEPLOY_PROFILE_NOTE, deployDb.getProfileDocument(JavaAgent.DEPLOY_PROFILE_NOTE, null));
  }

  private static void print(String label, Document document)
  {
    System.out.println(label + " " + document.getUniversalID());
    for (Item item : document.getItems())
      System.out.println("  " + item.getName() + " = " + item.getValues());
  }
}
