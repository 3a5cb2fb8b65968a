/*
 * Tests JavaAgent end to end. Each test copies the chosen certificate resources into a fresh work
 * directory, builds the selected documents from Item=value lines, and runs the agent through
 * RunAgent.run with a delete option. The run helper captures what the agent logs to System.err.
 * The other helpers then reopen the deploy database, its profile note and the two JCEKS keystores
 * that the agent wrote under the work directory. Tests that run the agent twice reuse the same
 * data and work folders, so the second run sees what the first one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NoteCollection;
import lotus.domino.Session;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs JavaAgent through RunAgent, the stand-in host. */
public class JavaAgentTest
{
  /**
   * These are the three document kinds the agent copies. The first test adds three other kinds and
   * finds only these copied, in this order.
   */
  private static final List<String> KNOWN = List.of(
      "Form=CrossCertificate; CertificateType=1; Type=CrossCertificate",
      "Form=CrossCertificate; CertificateType=0; Type=CrossCertificate",
      "Form=Certifier; CertificateType=1; Type=Certifier");

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  /**
   * This is the data directory where RunAgent keeps pernames.ntf and source.nsf between runs of
   * one test.
   */
  private File data;
  /**
   * It ends with a separator because every path below is built by appending a file name to it.
   */
  private String dir;
  /**
   * It holds only what the most recent run printed to System.err, since each run replaces it.
   */
  private String stderr;

  @Before
  public void setUp() throws Exception
  {
    data = temp.newFolder("data");
    dir = temp.newFolder("work").getPath() + File.separator;
  }

  private Session run(String deletes, List<String> lines, String... cerFiles) throws Exception
  {
    // The files must be in the work directory before the agent starts, because the agent imports
    // certificates from there.
    for (String name : cerFiles)
      Files.copy(getClass().getResourceAsStream("/" + name), Paths.get(dir, name));
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // The finally block restores the real stream and keeps the captured text even when the agent
    // throws.
    System.setErr(new PrintStream(captured, true));
    try
    {
      // RunAgent sets an environment variable only when its value is not null, so a null delete
      // option leaves TempDeployDelete unset.
      return RunAgent.run(data, dir, deletes, lines);
    }
    finally
    {
      System.setErr(err);
      stderr = captured.toString();
    }
  }

  private Database deployDb(Session session) throws Exception
  {
    // This opens the database the agent created under the work directory. If there is none, the
    // call throws NotesException.
    return session.getDbDirectory("").openDatabase(dir + JavaAgent.EXTRAS_DIR + File.separator + JavaAgent.DEPLOY);
  }

  private Document profile(Database deployDb)
  {
    // A null key means the profile is found by its name alone.
    return deployDb.getProfileDocument(JavaAgent.DEPLOY_PROFILE_NOTE, null);
  }

  private KeyStore keyStore(String name) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance(JavaAgent.JCEKS);
    try (FileInputStream in = new FileInputStream(dir + name))
    {
      // The store must exist and open with the agent's password, or the load throws.
      keyStore.load(in, JavaAgent.PW);
    }
    return keyStore;
  }

  @Test
  public void deploysOnlyKnownKindsAndReusesTheDatabase() throws Exception
  {
    List<String> lines = new ArrayList<>(KNOWN);
    // This kind and the next two lines are not copies of a known kind: a Certifier of type 0, a
    // Certifier type on the CrossCertificate form, and a Person. So 3 copies are expected from 6
    // lines.
    lines.add("Form=Certifier; CertificateType=0; Type=Certifier");
    lines.add("Form=CrossCertificate; CertificateType=1; Type=Certifier");
    lines.add("Form=Person; FullName=Jane");
    Date start = new Date();
    Session session = run("1", lines);
    // After the run, the agent leaves the directory variable empty instead of unset.
    assertEquals("", session.getEnvironmentString(JavaAgent.TMP_DEPLOY_DB_DIR));
    Database deployDb = deployDb(session);
    assertEquals(JavaAgent.DEPLOY_TITLE, deployDb.getTitle());
    assertEquals(2, deployDb.queryAccess(JavaAgent.DEFAULT_ACL));
    NoteCollection notes = deployDb.createNoteCollection(false);
    notes.setSelectMiscFormatElements(true);
    notes.buildCollection();
    String noteId = notes.getFirstNoteID();
    // The template holds two miscellaneous format notes, but only the stylesheet reaches the
    // deploy database. The empty next ID below shows it is the only one.
    assertEquals("Contacts Stylesheet.css", deployDb.getDocumentByID(noteId).getItemValueString(JavaAgent.COMP_APP_FIELD));
    assertEquals("", notes.getNextNoteID(noteId));

    DocumentCollection sources = session.getAgentContext().getUnprocessedDocuments();
    DocumentCollection copies = deployDb.getAllDocuments();
    assertEquals(3, copies.getCount());
    Vector<Object> copyIds = new Vector<>();
    // Copies follow the selection order. Each copy keeps Form and records its source's universal
    // ID and last-modified time.
    for (int i = 1; i <= 3; i++)
    {
      Document source = sources.getNthDocument(i);
      Document copy = copies.getNthDocument(i);
      assertEquals(source.getItemValue(JavaAgent.FORM), copy.getItemValue(JavaAgent.FORM));
      assertEquals(source.getUniversalID(), copy.getItemValueString(JavaAgent.SERVER_COPY_UNID));
      assertEquals(source.getLastModified().toJavaDate(),
          ((DateTime) copy.getItemValue(JavaAgent.SERVER_COPY_MOD_TIME).get(0)).toJavaDate());
      copyIds.add(copy.getUniversalID());
    }
    Document profile = profile(deployDb);
    // The profile lists the copies' universal IDs in the same order.
    assertEquals(copyIds, profile.getItemValue(JavaAgent.TRUST_LINK_IDS));
    assertFalse(((DateTime) profile.getItemValue(JavaAgent.DT_LINKS_UPDATE).get(0)).toJavaDate().before(start));
    // The option "1" is stored as the number 1, not as text.
    assertEquals(Integer.valueOf(1), profile.getItemValue(JavaAgent.FORCE_DELETES).get(0));

    // A title that survives the second run shows the database was reopened, not created again.
    deployDb.setTitle("Kept");
    session = run("1", KNOWN.subList(2, 3));
    deployDb = deployDb(session);
    assertEquals("Kept", deployDb.getTitle());
    copies = deployDb.getAllDocuments();
    // The earlier three copies are gone, so each run replaces the deployed documents with those of
    // its own selection.
    assertEquals(1, copies.getCount());
    assertEquals(session.getAgentContext().getUnprocessedDocuments().getNthDocument(1).getUniversalID(),
        copies.getNthDocument(1).getItemValueString(JavaAgent.SERVER_COPY_UNID));
    assertEquals(List.of(copies.getNthDocument(1).getUniversalID()), profile(deployDb).getItemValue(JavaAgent.TRUST_LINK_IDS));
  }

  @Test
  public void importsCertificatesIntoBothKeystoresAndDeletesThem() throws Exception
  {
    run("0", KNOWN, "alpha.cer", "alpha2.cer");
    // Both stores receive the same two entries, one per certificate file.
    assertEquals(2, keyStore(JavaAgent.WINLIN_KEYSTORE).size());
    assertEquals(2, keyStore(JavaAgent.MAC_KEYSTORE).size());
    assertArrayEquals(new String[0], new File(dir).list((folder, name) -> name.endsWith(".cer")));
  }

  @Test
  public void loadsAnExistingStoreAndAddsNoCertificateTwice() throws Exception
  {
    KeyStore existing = KeyStore.getInstance(JavaAgent.JCEKS);
    existing.load(null, JavaAgent.PW);
    // Both stores are written beforehand with alpha's certificate under the alias "kept".
    // Importing alpha.cer again must leave "kept" as the only alias.
    existing.setCertificateEntry("kept",
        CertificateFactory.getInstance(JavaAgent.X509).generateCertificate(getClass().getResourceAsStream("/alpha.cer")));
    for (String store : new String[] {JavaAgent.WINLIN_KEYSTORE, JavaAgent.MAC_KEYSTORE})
    {
      try (FileOutputStream out = new FileOutputStream(dir + store))
      {
        existing.store(out, JavaAgent.PW);
      }
    }
    run("0", KNOWN, "alpha.cer");
    assertEquals(List.of("kept"), Collections.list(keyStore(JavaAgent.WINLIN_KEYSTORE).aliases()));
    assertEquals(List.of("kept"), Collections.list(keyStore(JavaAgent.MAC_KEYSTORE).aliases()));
  }

  @Test
  public void logsAndDeletesAFileThatIsNoCertificateAndWritesNoEmptyStore() throws Exception
  {
    run("0", KNOWN, "bad.cer");
    // The unreadable file is logged and deleted. No keystore is written, because nothing was
    // imported.
    assertTrue(stderr.contains("Certificate temp file bad.cer cannot be imported to Java keystore."));
    assertFalse(new File(dir, "bad.cer").exists());
    assertFalse(new File(dir + JavaAgent.WINLIN_KEYSTORE).exists());
    assertFalse(new File(dir + JavaAgent.MAC_KEYSTORE).exists());
  }

  @Test
  public void invalidOrMissingDeleteOptionBecomesZeroAndIsCleared() throws Exception
  {
    // "yes" is not a number and null leaves the variable unset. Each becomes 0 and clears the
    // variable.
    for (String deletes : new String[] {"yes", null})
    {
      Session session = run(deletes, KNOWN);
      assertEquals("", session.getEnvironmentString(JavaAgent.TMP_DEPLOY_DB_DELETES));
      assertEquals(Integer.valueOf(0), profile(deployDb(session)).getItemValue(JavaAgent.FORCE_DELETES).get(0));
    }
  }

  @Test
  public void logsWhyNothingIsCreated() throws Exception
  {
    String work = dir;
    // The work directory now points to a subfolder that does not exist. The agent must log this
    // and not create it.
    dir = work + "missing" + File.separator;
    run("1", KNOWN);
    assertTrue(stderr.contains("Working directory either does not exist or is not writeable."));
    assertFalse(new File(dir).exists());

    dir = work;
    // An empty selection is logged. The alpha.cer file copied here stays, because nothing is
    // imported.
    run("1", List.of(), "alpha.cer");
    assertTrue(stderr.contains("No documents selected, or only categories selected."));
    run("1", List.of("Form=Person; FullName=Jane", "Form=Certifier; CertificateType=0; Type=Certifier"));
    assertTrue(stderr.contains("No valid certificates were selected."));
    // After both runs, only the copied file remains: no extras folder and no keystores.
    assertArrayEquals(new String[] {"alpha.cer"}, new File(dir).list());
  }
}
