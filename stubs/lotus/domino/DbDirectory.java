/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.io.File;

public class DbDirectory
{
  private final File dataDirectory;

  public DbDirectory(File dataDirectory)
  {
    this.dataDirectory = dataDirectory;
  }

  /** A relative path is taken from the data directory. */
  File resolve(String path)
  {
    File file = new File(path);
    return file.isAbsolute() ? file : new File(dataDirectory, path);
  }

  /** Throws NotesException when no database is saved at path. */
  public Database openDatabase(String path) throws NotesException
  {
    return Database.open(this, resolve(path));
  }

  public Database openDatabase(String path, boolean failover) throws NotesException
  {
    return openDatabase(path);
  }

  /** Creates an empty database at path, in place of any that is there. */
  public Database createDatabase(String path) throws NotesException
  {
    Database database = new Database(this, resolve(path));
    database.write();
    return database;
  }
}
