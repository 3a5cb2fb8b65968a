/* Stand-in for the Domino host API, written for running the agent here; not the host's own code. */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/** Selects the miscellaneous format design notes, the only design notes this stand-in holds. */
public class NoteCollection
{
  private final Database database;
  private boolean selectMiscFormat;
  private final List<String> noteIds = new ArrayList<>();

  NoteCollection(Database database, boolean selectAll)
  {
    this.database = database;
    this.selectMiscFormat = selectAll;
  }

  public void setSelectMiscFormatElements(boolean select)
  {
    selectMiscFormat = select;
  }

  public void buildCollection()
  {
    noteIds.clear();
    for (Document note : database.notes.values())
      if (note.designNote && selectMiscFormat)
        noteIds.add(note.noteId);
  }

  public String getFirstNoteID()
  {
    return noteIds.isEmpty() ? "" : noteIds.get(0);
  }

  /** "" after the last note. */
  public String getNextNoteID(String noteId)
  {
    int next = noteIds.indexOf(noteId) + 1;
    return next > 0 && next < noteIds.size() ? noteIds.get(next) : "";
  }
}
