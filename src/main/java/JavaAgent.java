/*
 * Runs as a Domino agent that takes the working directory and a delete option from environment
 * variables and drops every selected document that is not one of three certificate document kinds.
 * It copies the rest into deploy.nsf under the directory's extras folder, opening that database or
 * creating it from a template. It then records the copies' IDs, the update time and the delete
 * option in a profile document. Next it loads or creates two JCEKS keystore files in the working
 * directory, imports the .cer files found there and writes back each store that has entries.
 * Messages gather in logBuffer and go to stderr when the agent ends.
 */
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import lotus.domino.AgentBase;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;


/**
 * This agent creates (or reuses) a Domino database named deploy.nsf in the
 * "extras" folder of the working directory and copies the selected
 * certificate documents into it.
 * 
 * It then imports the *.cer files found in the working directory into the
 * JCEKS keystores kept in that directory and deletes the *.cer files.
 *
 */
public class JavaAgent extends AgentBase
{
  // CONSTANT STRINGS USED THROUGHOUT THE PROJECT
  public static final String LOCAL = "";
  public static final String DEPLOY = "deploy.nsf";
  public static final String EXTRAS_DIR = "extras";
  public static final String PERNAMES = "pernames.ntf";
  public static final String FORM = "Form";
  public static final String CROSS_CERTIFICATE = "CrossCertificate";
  public static final String CERTIFIER = "Certifier";
  public static final String CERTIFICATE_TYPE = "CertificateType";
  public static final String NOTES_CERT_TYPE = "0";
  public static final String INTERNET_CERT_TYPE = "1";
  public static final String JCEKS = "JCEKS";
  public static final char [] PW = "changeit".toCharArray();
  public static final String DEPLOY_TITLE = "Deploy DB";
  public static final String X509 = "X.509";
  /**
   * These keystore names are appended straight to the working directory, with no separator between
   * them.
   */
  public static final String WINLIN_KEYSTORE = ".keystore.JCEKS.IBM_J9_VM.install";
  public static final String MAC_KEYSTORE = ".keystore.JCEKS.Java_HotSpot(TM)_Client_VM.install";
  public static final String DEPLOY_PROFILE_NOTE = "deployProfileNote";
  public static final String TRUST_LINK_IDS = "$TrustLinkIds";
  public static final String TMP_DEPLOY_DB_DIR = "TempDeployDBDir";
  public static final String TMP_DEPLOY_DB_DELETES = "TempDeployDelete";
  public static final String FORCE_DELETES = "ForceDeletes";
  public static final String DT_LINKS_UPDATE = "$dtLinksUpdate";
  public static final String SERVER_COPY_MOD_TIME = "ServerCopyModTime";
  public static final String SERVER_COPY_UNID = "ServerCopyUnid";
  public static final String DEFAULT_ACL = "-Default-";
  public static final String CERTIFICATES_VIEW = "Certificates";
  public static final String CERTIFICATE_FILE_EXTENTION = ".cer";
  public static final String COMP_APP_FIELD = "$TITLE";
  public static final String COMP_APP_XML = "Notes Contacts Application.xml";
  public static final String TYPE = "Type";
  public static final String FD_TRUE = "1";
  public static final String FD_FALSE = "0";
  public static final String LS = System.getProperty("line.separator");
  
  /**
   * Each keystore field is null when its file exists but cannot be written;
   * addCertificatesToKeyStore and the store step skip a null store.
   */
  private KeyStore macKeyStore;
  private KeyStore winKeyStore;
  /**
   * Holds the universal IDs of the copies made in deploy.nsf, not those of the source documents;
   * it must be created before copyToDatabase runs.
   */
  private Vector uidList;
  private String directory;
  private String forceDeletes;
  /**
   * Set once any selected document passes the type filter, before anything is copied; it decides
   * whether the database and keystore steps run at all.
   */
  private boolean validCertsSelected = false;
  private StringBuffer logBuffer;
   
  public void NotesMain()
  {
    // collects messages that are written to stderr when the agent finishes
    logBuffer = new StringBuffer();
    
    try
    { 
      Session session = getSession();
      forceDeletes = session.getEnvironmentString(TMP_DEPLOY_DB_DELETES);
      // Keeps only the values "0" and "1", so the Integer conversion written to the profile
      // document later cannot fail.
      if ((forceDeletes == null) || (!forceDeletes.equals(FD_FALSE) && !forceDeletes.equals(FD_TRUE)) )
      {
        // invalid or missing value, default to no forced deletes
        forceDeletes = FD_FALSE;
        session.setEnvironmentVar(TMP_DEPLOY_DB_DELETES, LOCAL);
      }
      
      directory = session.getEnvironmentString(TMP_DEPLOY_DB_DIR);
      // Paths below join this value to other names without adding a separator, so it must already
      // end with one.
      if (directory == null || !new File(directory).canWrite())
      {
        logBuffer.append("Working directory either does not exist or is not writeable." + LS);
        // The exception is caught by the outer handler below, which prints the stack trace and
        // leaves the log to the finally block.
        throw new NotesException(4003, logBuffer.toString());
      }
      
      // clear the working directory environment variable
      session.setEnvironmentVar(TMP_DEPLOY_DB_DIR,LOCAL);
       
      DocumentCollection dc = session.getAgentContext().getUnprocessedDocuments();
      if (dc != null && dc.getCount() == 0)
      {
        logBuffer.append("No documents selected, or only categories selected." + LS);
        throw new NotesException(4696,logBuffer.toString());
      }
      
      Database deployDb = null;
      // first ensure that only known types are being managed!
      for (int i = 1 ; i <= dc.getCount(); i++)
      {
        Document doc = dc.getNthDocument(i);
        String form = doc.getItemValueString(FORM);
        String certificateType = doc.getItemValueString(CERTIFICATE_TYPE);
        String type = doc.getItemValueString(TYPE);
        
        if (certificateType != null && type != null)
        {
          if (form.equals(CROSS_CERTIFICATE) && certificateType.equals(INTERNET_CERT_TYPE) && type.equals(CROSS_CERTIFICATE))
            validCertsSelected = true;
          else if (form.equals(CROSS_CERTIFICATE) && certificateType.equals(NOTES_CERT_TYPE) && type.equals(CROSS_CERTIFICATE))
            validCertsSelected = true;
          else if (form.equals(CERTIFIER) && certificateType.equals(INTERNET_CERT_TYPE) && type.equals(CERTIFIER))
            validCertsSelected = true;
          else {
            dc.deleteDocument(doc);
            // fix off by one
            i--;
          }
        }
        else
        {
          dc.deleteDocument(doc);
          // fix off by one
          i--;
        }
      }
      
      // only do this dance about when you have valid certificates
      if (validCertsSelected)
      {   
        DbDirectory dbDir = session.getDbDirectory(LOCAL);
        boolean newDeploy = false;
        // A failure to open is taken to mean the database does not exist yet, so the catch block
        // creates it; any other open failure also leads there.
        try
        {
          // database might exist already
          deployDb = dbDir.openDatabase(directory+EXTRAS_DIR+File.separator+DEPLOY);
        }
        catch (NotesException notesException)
        {
          // otherwise create it from pernames.ntf
             newDeploy = true;
             deployDb = dbDir.openDatabase(PERNAMES,false).createFromTemplate(
                  LOCAL, directory+EXTRAS_DIR+File.separator+DEPLOY, false);
              
             deployDb.setTitle(DEPLOY_TITLE);
             // reader access
             deployDb.grantAccess(DEFAULT_ACL, 2);
        }   
        
        // Only a database just created from the template goes through removeCompApp; an existing
        // one is left as it is.
        if (newDeploy)
          removeCompApp(deployDb);
             
        // clear all entries of the Certificates view
        deployDb.getView(CERTIFICATES_VIEW).getAllEntries().removeAll(true);
        // Rebuilt on each run, so the profile document lists only the copies made in this pass.
        uidList = new Vector();   
        
        for (int i = 1 ; i <= dc.getCount(); i++)
        {
          // The null check guards positions the collection cannot resolve.
          if (dc.getNthDocument(i) != null)
            copyToDatabase(deployDb, dc.getNthDocument(i));
        }
        
        // record the copied document ids, the update time and the delete
        // option in the profile document
        Document deployDoc = deployDb.getProfileDocument(DEPLOY_PROFILE_NOTE, null);
        // Each item is replaced with an empty value and then filled, so values left by an earlier
        // run are overwritten and not appended.
        deployDoc.replaceItemValue(TRUST_LINK_IDS, null).setValues(uidList);
        deployDoc.replaceItemValue(DT_LINKS_UPDATE, null).setDateTimeValue(
                session.createDateTime(new Date()));
        deployDoc.replaceItemValue(FORCE_DELETES, new Integer(forceDeletes));
        deployDoc.save(true);
               
        // java keystore management
        macKeyStore = KeyStore.getInstance(JCEKS);
        winKeyStore = KeyStore.getInstance(JCEKS);
        String macPath = directory+MAC_KEYSTORE;
        String winPath = directory+WINLIN_KEYSTORE;
        File macKeyFile = new File(macPath);
        File winKeyFile = new File(winPath);
        
        // canWrite is false for a missing file, so the three branches cover an existing writable
        // file, which is loaded with PW, a missing file, which starts an empty store, and an
        // existing file that cannot be written, which disables that store.
        if (macKeyFile.canWrite())
        {
          try (FileInputStream fis = new FileInputStream(macKeyFile))
          {
            macKeyStore.load(fis, PW);
          }
        }
        else if (!macKeyFile.exists())
        {
          macKeyStore.load(null,PW);
        }
        else
        {
          macKeyStore = null;
          logBuffer.append(MAC_KEYSTORE + " is read only or hidden and cannot be modified." + LS);
        }
        
        if (winKeyFile.canWrite())
        {
          try (FileInputStream fis = new FileInputStream(winKeyFile))
          {
            winKeyStore.load(fis, PW);
          }
        }
        else if (!winKeyFile.exists())
        {
          winKeyStore.load(null,PW);
        }
        else
        {
          winKeyStore = null;
          logBuffer.append(WINLIN_KEYSTORE + " is read only or hidden and cannot be modified." + LS);
        }
        
        // import the *.cer files of the working directory into the keystores
        addCertificatesToKeyStore();
        
        // A store that has no entries, such as a new one to which nothing was added, is not
        // written, so no empty keystore file is created.
        if (winKeyStore != null && winKeyStore.size() > 0)
        {
          try (FileOutputStream fos = new FileOutputStream(winPath))
          {
            winKeyStore.store(fos, PW);
          }
          catch (FileNotFoundException e)
          {
            logBuffer.append(WINLIN_KEYSTORE + " is hidden and cannot be modified." + LS);
            e.printStackTrace();
          }
        }
        
        if (macKeyStore != null && macKeyStore.size() > 0)
        {
          try (FileOutputStream fos = new FileOutputStream(macPath))
          {
            macKeyStore.store(fos ,PW);
          }
          catch (FileNotFoundException e)
          {
            logBuffer.append(MAC_KEYSTORE + " is hidden and cannot be modified." + LS);
            e.printStackTrace();
          }
        }   
      }
      else
      {
        logBuffer.append("No valid certificates were selected.  Deploy.nsf and keystores not created or modified." + LS);
      }
  
    } catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
        // write logBuffer to stderr for later analysis of errors
      System.err.println(logBuffer.toString());
    }
  }
  
 /**
  * Copies the document into the deploy database and stores the unid and
  * lastModified time of the original document in the copy.
  *
  * @param deployDb  database the document is copied to.
  * @param doc  document to copy.
  */
  private void copyToDatabase(Database deployDb, Document doc) 
  throws NotesException
  {
    // The ID and modification time are read before copying, so the copy can point back to its
    // source.
    String uid = doc.getUniversalID();
    DateTime dtLastModified = doc.getLastModified();
    Document tdoc = doc.copyToDatabase(deployDb);
    uidList.add(tdoc.getUniversalID());
   
    // embed backpointer to original document
    tdoc.replaceItemValue(SERVER_COPY_UNID, uid);
    tdoc.replaceItemValue(SERVER_COPY_MOD_TIME, dtLastModified);
    tdoc.save();
  }
  
  /**
   * Imports every file in the working directory whose name ends with ".cer" (case-sensitive) into
   * each keystore that is not null, then deletes the file. A certificate already held in a store
   * under any alias is not added to that store again.
   */
  private void addCertificatesToKeyStore() throws CertificateException, KeyStoreException, FileNotFoundException, IOException, NotesException
  {
    CertificateFactory cf = CertificateFactory.getInstance(X509);
    File dir = new File(directory);
    File [] fList = dir.listFiles(new FileFilter()
        {
          public boolean accept(File file)
          {
            if (file.getName().endsWith(CERTIFICATE_FILE_EXTENTION))
              return true;
            else
              return false;
          }
        });
          
    FileInputStream fis = null;
    X509Certificate cert = null;
    String alias = null;
    long time = 0;
       
    for (int i = 0; i < fList.length; i++) 
    {
      try
      {
        fis = new FileInputStream(fList[i]);
        cert = (X509Certificate) cf.generateCertificate(fis);
        // The alias is the issuer DN cut short plus the current time in milliseconds. For example,
        // "CN=Root CA, O=Org" (17 characters) becomes "CN=Root CA" followed by the time; a DN of
        // 11 characters or fewer is kept whole. A file read in the same millisecond as the one
        // before takes the next millisecond, so no alias of this run is used twice.
        String dn = cert.getIssuerDN().getName();
        if ( dn.length() > 11 )
          dn = dn.substring(0,10);
        time = Math.max(System.currentTimeMillis(), time + 1);
        alias = dn + time;
       
        if ( (macKeyStore != null) && (macKeyStore.getCertificateAlias(cert) == null) )
          macKeyStore.setCertificateEntry(alias, cert);
      
        if ( (winKeyStore != null) && (winKeyStore.getCertificateAlias(cert) == null) )
          winKeyStore.setCertificateEntry(alias, cert);
      }
      catch (CertificateException e)
      {
        logBuffer.append("Certificate temp file " + fList[i].getName() + " cannot be imported to Java keystore." + LS);
        e.printStackTrace();
      }
      fis.close();
      fList[i].delete();
    }
  }
  
  /**
   * Looks through the miscellaneous format design notes of a newly created database and deletes
   * the first one whose $TITLE matches COMP_APP_XML, then stops.
   */
  private void removeCompApp(Database newDb)
  {
    try
    {
      NoteCollection notes = newDb.createNoteCollection(false);
      notes.setSelectMiscFormatElements(true);
      notes.buildCollection();
      String id = notes.getFirstNoteID();
      // getNextNoteID returns an ID with no characters after the last note, which ends the loop.
      while (id.length() > 0)
      {
        Document doc = newDb.getDocumentByID(id);
        if (doc.getItemValueString(COMP_APP_FIELD).equals(COMP_APP_XML))
        {
          doc.remove(true);
          break;
        }
      id = notes.getNextNoteID(id);
      }
    }
    catch (Exception e) 
    {
      // Errors are only printed, so a failure here does not stop the rest of the deployment.
      e.printStackTrace();
    }
  }
}
