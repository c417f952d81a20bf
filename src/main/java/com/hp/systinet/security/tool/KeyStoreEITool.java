package com.hp.systinet.security.tool;

import com.hp.systinet.security.keystore.DetachedJavaKeyStore;
import com.hp.systinet.security.keystore.JavaFileKeyStore;
import com.hp.systinet.security.keystore.KeyStoreCopy;
import com.hp.systinet.security.keystore.KeyStoreEntry;
import com.hp.systinet.security.keystore.PlatformKeyStore;
import com.hp.systinet.security.keystore.dao.DBKeyStore;
import com.hp.systinet.security.keystore.dao.IKeyStoreDao;
import com.hp.systinet.security.ssl.util.X509CertificateChainDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.hp.systinet.localization.L10n;
import org.systinet.getopt.PassphraseUtil;
import org.systinet.getopt.manager.GetoptManager;

public class KeyStoreEITool
   {


   /**
    * Used whenever the platform store is missing, has no password or cannot be opened. The system
    * property KeyStoreEITool.defaultPassword overrides "changeit".
    */
   public static final String DEFAULT_PASSWORD = System.getProperty ("KeyStoreEITool.defaultPassword", "changeit");
   public static final String PASSWORD_FILE_PROPERTY = "password";

   /**
    * These are the only valid values for -import and -export. perform also uses the name to pick
    * which entry kind to copy.
    */
   public static List<String> allowedStores = Arrays.asList (new String[]{"keystore", "truststore"});

   /**
    * Each row is a direction (0 import, 1 export) and each column an entry kind (0 trusted
    * certificate, 1 key entry). Summary indexes these tables as [doImport ? 0 : 1][trusted ? 0 :
    * 1], so reordering rows or columns swaps the messages.
    */
   public static final String[][] OUT_FAILED_BUNDLES = new String[][]{
         new String[]{"KEI_OUT_IMPORT_CERT_FAIL_P2", "KEI_OUT_IMPORT_KEY_FAIL_P2"},
         new String[]{"KEI_OUT_EXPORT_CERT_FAIL_P2", "KEI_OUT_EXPORT_KEY_FAIL_P2"},
         };
   public static final String[][] OUT_SKIPPED_BUNDLES = new String[][]{
         new String[]{"KEI_OUT_IMPORT_CERT_SKIP_P2", "KEI_OUT_IMPORT_KEY_SKIP_P2"},
         new String[]{"KEI_OUT_EXPORT_CERT_SKIP_P2", "KEI_OUT_EXPORT_KEY_SKIP_P2"},
         };
   public static final String[][] OUT_COPY_ALIAS_BUNDLES = new String[][]{
         new String[]{"KEI_OUT_IMPORT_CERT_COPY_P2", "KEI_OUT_IMPORT_KEY_COPY_P2"},
         new String[]{"KEI_OUT_EXPORT_CERT_COPY_P2", "KEI_OUT_EXPORT_KEY_COPY_P2"},
         };
   public static final String[][] OUT_CHANGED_ALIAS_BUNDLES = new String[][]{
         new String[]{"KEI_OUT_IMPORT_CERT_RENAME_P2", "KEI_OUT_IMPORT_KEY_RENAME_P2"},
         new String[]{"KEI_OUT_EXPORT_CERT_RENAME_P2", "KEI_OUT_EXPORT_KEY_RENAME_P2"},
         };
   /**
    * Unlike the tables above, the row here is the outcome (0 success, 1 failure) and the column is
    * the direction (0 import, 1 export), which is how printSummary indexes it.
    */
   public static final String[][] OUT_RESULT = new String[][]{
         new String[]{"KEI_OUT_IMPORT_SUCCESS_P3", "KEI_OUT_EXPORT_SUCCESS_P3"},
         new String[]{"KEI_OUT_IMPORT_FAILED_P1", "KEI_OUT_EXPORT_FAILED_P1"},
   };


   /**
    * Import is denoted.
    */
   protected boolean doImport = false;
   /**
    * Store: either keystore or truststore.
    */
   protected String store;
   /**
    * Debug flag.
    */
   protected boolean debug;
   /**
    * Verbose flag.
    */
   protected boolean verbose;
   /**
    * A filename to the keystore.
    */
   protected String keystore;
   /**
    * Store (or store pass file) password.
    */
   protected String storepass;
   /**
    * Store type.
    */
   protected String storetype;
   /**
    * Alias in java keystore to be transported.
    * Or platform keystore into java keystore when exporting.
    */
   protected String alias;
   /**
    * Key entry password.
    */
   protected String keypass;
   /**
    * Overwrite existing store.
    */
   protected boolean overwrite;
   /**
    * Add to existing store.
    */
   protected boolean add;
   /**
    * Certificate file.
    */
   protected String certfile;
   /**
    * Filename of the file the exported password should be written to.
    */
   protected String exportPassword;

   /**
    * Cleared when an unrecoverable error occurred.
    */
   protected boolean canContinue = true;

   /**
    * -help was specified.
    */
   protected boolean wasHelp = false;

   /**
    * Source of copying.
    */
   protected DetachedJavaKeyStore source = null;
   /**
    * Target of copying.
    */
   protected DetachedJavaKeyStore target = null;

   /**
    * This one takes note about the results and prints them out.
    */
   protected Summary summary = null;


   /**
    * Denotes the import.
    *
    * @param store Store to import into.
    */
   public void optionImport (String store)
      {
      // Import and export share store and doImport, so the last -import or -export given wins.
      this.doImport = true;
      this.store = store;
      }


   /**
    * Denotes the export.
    *
    * @param store Store to export from.
    */
   public void optionExport (String store)
      {
      this.doImport = false;
      this.store = store;
      }


   /**
    * This is used to specify a filename of a local keystore to import from or export to.
    *
    * @param keystore A local  keystore filepath.
    */
   public void optionKeystore (String keystore)
      {
      this.keystore = keystore;
      }


   /**
    * This is used to specify either the password to a keystore
    * or a "file:" reference to a password file.
    *
    * @param storepass either the password to a keystore or a filepath to the password file.
    */
   public void optionStorepass (String storepass)
      {
      this.storepass = storepass;
      }


   /**
    * This is used to specify the JavaKeyStore implementation as prescribed by JRE.
    * Its value should be given. See the JRE's doc for possible values.
    *
    * @param storetype keystore type as specified by JRE.
    */
   public void optionStoretype (String storetype)
      {
      this.storetype = storetype;
      }


   /**
    * This is used to specify a name of the keystore entry to be transported.
    * Its value should be given.
    *
    * @param alias A alias to transport.
    */
   public void optionAlias (String alias)
      {
      this.alias = alias;
      }


   /**
    * This is used to specify a key entry password.
    * Its value should be given.
    *
    * @param keypass A key entry password.
    */
   public void optionKeypass (String keypass)
      {
      this.keypass = keypass;
      }


   /**
    * This is used to specify that the target store may be overwritten: on export the file keystore
    * is replaced, on import the platform keystore is emptied first.
    *
    * @param useless Unused.
    */
   public void optionOverwrite (String useless)
      {
      this.overwrite = true;
      }


   /**
    * This is used to specify that entries are added to the existing target store.
    *
    * @param useless Unused.
    */
   public void optionAdd (String useless)
      {
      this.add = true;
      }


   /**
    * Filepath to a file containing a certificate chain or a single certificate.
    * Its certificate is imported as a trusted certificate entry.
    *
    * @param certfile A filepath to a file with a certificate chain.
    */
   public void optionCertfile (String certfile)
      {
      this.certfile = certfile;
      }


   /**
    * Used to request to export password of a platform keystore into file that can be used as a storepass then
    * to import keystore entries from.
    *
    * @param filename A filepath to the file. If it is empty, the keystore filepath with ".pwd" appended
    *                 is used as a filepath.
    */
   public void optionExportPassword (String filename)
      {
      this.exportPassword = filename;
      }


   /**
    * This is used to specify that the output should print detail stack traces of occured exceptions.
    *
    * @param useless Unused.
    */
   public void optionDebug (String useless)
      {
      this.debug = true;
      }


   /**
    * This is used to specify that the output should contain details about entries copied.
    *
    * @param useless Unused.
    */
   public void optionVerbose (String useless)
      {
      this.verbose = true;
      }


   /**
    * Prints up help manual.
    *
    * @param unused Unused.
    */
   public void optionHelp (String unused)
      {
      info (new SecurityToolL10n ("KEI_OPTION_HELP"));
      System.out.println (PassphraseUtil.getPassphraseHelpString (false, 3, 27, 78));
      wasHelp = true;
      // Clearing canContinue makes validate a no-op after help.
      canContinue = false;
      }


   public boolean optionErrorHandler (int errorCode, int position)
      {
      error (new SecurityToolL10n ("ERR_GETOPT_P2", errorCode, position));
      // The cleared flag makes main exit with 1 after getopt processing.
      canContinue = false;
      return false;
      }


   /**
    * Prints some debug output.
    *
    * @param s Used string.
    */
   public void debug (String s)
      {
      if (debug)
         System.out.println (s);
      }


   /**
    * Prints some debug output.
    *
    * @param t Exception to dump trace of.
    */
   public void debug (Throwable t)
      {
      if (debug)
         {
         t.printStackTrace (System.out);
         }
      }


   /**
    * Prints out the given string.
    *
    * @param s Some string.
    */
   public void info (L10n s)
      {
      System.out.println (s);
      }


   /**
    * Prints out for the user the given error when this should be printed out for him.
    *
    * @param s Some string.
    */
   public void error (L10n s)
      {
      System.out.println (s);
      }


   /**
    * Calls to finish up, in either success or error.
    */
   public void exit (int i)
      {
      SpringSingletons.exit (i);
      }

   /**
    * Returns the keystore DAO.
    * Derived classes may override this method.
    *
    * @return KeyStoreDao.
    */
   public IKeyStoreDao getDao ()
      {
      return SpringSingletons.getKeyStoreDao();
      }


   /**
    * Validates the mandatory arguments correctness.
    *
    * @return true if validation succeeded.
    */
   public boolean validate ()
      {
      // Help or a getopt error has already cleared canContinue, in which case validation is
      // skipped and validate returns false.
      if (canContinue)
         {
         canContinue = checkPlatformStoreName();

         if (canContinue)
            {
            if (doImport)
               {
               canContinue = validateImport();
               }
            else
               {
               canContinue = validateExport();
               }
            }
         }

      return canContinue;
      }


   /**
    * Simple checks whether the store name is either "keystore" or "truststore".
    *
    * @return True whenever the given store name is correct.
    */
   protected boolean checkPlatformStoreName ()
      {
      // A null store, when neither -import nor -export was given, also fails here. The error lists
      // the names comma-separated, as "keystore,truststore".
      if (!allowedStores.contains (store))
         {
         StringBuilder allowed = new StringBuilder();
         boolean wasFirst = false;
         for (String allowedStore : allowedStores)
            {
            if (wasFirst)
               allowed.append (",");
            else
               {
               wasFirst = true;
               }
            allowed.append (allowedStore);
            }
         error (new SecurityToolL10n ("KEI_ERR_INVALID_STORE_NAME_P2", store, allowed));
         return false;
         }
      return true;
      }


   /**
    * Validates mandatory parameters when import is performed.
    *
    * @return True if validation succeeded.
    */
   protected boolean validateImport ()
      {
      if (certfile != null)
         {
         File f = new File (certfile);
         X509CertificateChainDetails details;
         try
            {
            details = new X509CertificateChainDetails (f);
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_INVALID_CERTFILE_P2", certfile, e.getMessage()));
            return false;
            }

         try
            {
            // The certificate is held in an in-memory store with a placeholder password; it is
            // only a copy source, and perform saves only the target. setTrustedCertificate returns
            // the alias it used, which replaces alias so the check below finds the entry.
            source = new DetachedJavaKeyStore (null, "unused".toCharArray(), null);
            alias = source.setTrustedCertificate (alias, details.getCertificate());
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_INVALID_CERTFILE_CONVERSION_P2", certfile, e.getMessage()));
            return false;
            }
         }
      else
         {
         if (!validateOption ("KEI_ERR_NO_KEYSTORE", keystore))
            return false;

         if (!convertStorepass())
            return false;
         try
            {
            source = new JavaFileKeyStore (new File (keystore), storepass.toCharArray(), storetype, true);
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_UNABLE_TO_LOAD_KEYSTORE_P2", keystore, e.getMessage()));
            return false;
            }
         }

      // This check runs only when an alias was asked for or was assigned from the certificate
      // file. Without one, perform copies every entry of the kind named by store.
      if (alias != null && source.getKeyStoreEntry (alias) == null)
         {
         error (new SecurityToolL10n ("KEI_NO_ALIAS_IN_FILE_KEYSTORE_P2", alias, keystore));
         return false;
         }


      // Import needs -overwrite or -add. With -add alone, entries are merged into the current
      // platform store.
      if (!(overwrite || add))
         {
         error (new SecurityToolL10n ("KEI_ERR_INVALID_OVERWRITE_ADD_COMBINATION"));
         return false;
         }

      // getPlatformKeyStore does not return null. A missing, password-less or unreadable platform
      // store is replaced by a new one with DEFAULT_PASSWORD.
      PwdTellPlatformKeyStore target = getPlatformKeyStore();
      if (overwrite)
         {
         DBKeyStore dbKeyStore = target.getInitDbKeyStore();
         // With an explicit storepass the platform store gets that password. Without one, the
         // existing platform password is kept and copied into storepass.
         if (storepass != null)
            {
            if (!convertStorepass())
               return false;

            dbKeyStore.setPassword (storepass);
            }
         else
            {
            storepass = dbKeyStore.getPassword();
            }

         //** EMPTY the DB STORE!!!
         dbKeyStore.setData (null);
         //** EMPTY the DB STORE!!!

         try
            {
            // Rebuilding from the emptied record gives a target with no entries, so -overwrite on
            // import replaces the whole platform store. The record is written through the DAO by
            // saveKeyStore at the end of perform.
            target = new PwdTellPlatformKeyStore (dbKeyStore);
            }
         catch (Exception e)
            {
            throw new RuntimeException (e);
            }
         }
      // The local target shadows the field, so this assignment is what hands the store to perform.
      this.target = target;

      return true;
      }


   /**
    * Validates mandatory parameters when export is performed.
    *
    * @return True if validation succeeded.
    */
   protected boolean validateExport ()
      {
      if (!validateOption ("KEI_ERR_NO_KEYSTORE", keystore))
         return false;

      // Without -storepass the exported file gets the platform store's password. The platform
      // store is kept as source so it is not read a second time below.
      if (storepass == null)
         {
         //take from platform keystore
         PwdTellPlatformKeyStore source = getPlatformKeyStore();
         storepass = source.getInitDbKeyStore().getPassword();
         this.source = source;
         }

      if (!convertStorepass())
         return false;


      File f = new File (keystore);
      // An existing file is only used with -add, in which case it is loaded and its entries kept.
      // With -overwrite, or when no file exists, the target is not read from the file and the file
      // is replaced on save.
      if (!overwrite && f.exists())
         {
         if (!add)
            {
            error (new SecurityToolL10n ("KEI_ERR_EXPORT_TO_EXISTING_FILE_P1", keystore));
            return false;
            }
         else
            {
            add = true;
            try
               {
               target = new JavaFileKeyStore (f, storepass.toCharArray(), storetype, true);
               }
            catch (Exception e)
               {
               debug (e);
               error (new SecurityToolL10n ("KEI_ERR_UNABLE_TO_LOAD_KEYSTORE_P2", keystore, e.getMessage()));
               return false;
               }
            }
         }
      else
         {
         try
            {
            target = new OverwriteJavaKeyStore (f, storepass.toCharArray(), storetype);
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_UNABLE_TO_CREATE_KEYSTORE_P2", keystore, e.getMessage()));
            return false;
            }
         }
      // source is already set here only when the password came from the platform store.
      if (source == null)
         source = getPlatformKeyStore();
      if (alias != null && source.getKeyStoreEntry (alias) == null)
         {
         error (new SecurityToolL10n ("KEI_NO_ALIAS_IN_PLATFORM_KEYSTORE_P2", alias, keystore));
         return false;
         }


      return true;
      }


   /**
    * Reports message s when arg is null. arg is passed as the message parameter, so it is always
    * null there.
    */
   protected boolean validateOption (String s, String arg)
      {
      if (arg == null)
         {
         error (new SecurityToolL10n (s, arg));
         return false;
         }
      return true;
      }


   /**
    * Tries to convert given storepass to real password.
    * If the given argument of the storepass does not start with "file:" the storepass is considered
    * real password and no conversion happen.
    * Otherwise, the filename should come after the file identifier:
    *    storepass=file:/my/file.pwd
    * As a filename a property file is expected with the property "password" containing the real password.
    *
    * @return False in case of error.
    */
   protected boolean convertStorepass ()
      {
      //check the storepass argument to extract file containing the password
      if (!validateOption ("KEI_ERR_NO_STOREPASS", storepass))
         return false;

      // Example: storepass "file:" with keystore "a.jks" reads "a.jks.pwd", while "file:/x/p.pwd"
      // reads that file. The file is loaded as Properties and the value of its "password" key
      // becomes storepass.
      if (storepass.startsWith ("file:"))
         {
         String passFilename = storepass.substring ("file:".length());
         if (passFilename.length() == 0)
            {
            passFilename = keystore + ".pwd";
            }

         InputStream is = null;
         try
            {
            Properties props = new Properties();
            is = new FileInputStream (passFilename);
            props.load (is);
            storepass = props.getProperty (PASSWORD_FILE_PROPERTY);
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_UNABLE_LOAD_PASSWORD_P2", passFilename, e.getMessage()));
            return false;
            }
         finally
            {
            if (is != null)
               {
               try
                  {
                  is.close();
                  }
               catch (IOException e)
                  {
                  debug (e);
                  error (new SecurityToolL10n ("ERR_UNABLE_TO_CLOSE_P1", passFilename));
                  }
               }
            }

         // A password file without that key leaves storepass null, which is reported here rather
         // than used.
         if (storepass == null)
            {
            error (new SecurityToolL10n ("KEI_ERR_UNABLE_LOAD_PASSWORD_MISSINGPROP_P2", passFilename, PASSWORD_FILE_PROPERTY));
            return false;
            }

         debug ("using storepass from: " + passFilename);
         }
      return true;
      }


   /**
    * Builds the platform store named by store from the DAO. A record that is missing, has no
    * password or fails to load falls back to a new record named store with DEFAULT_PASSWORD and
    * the current time. A failure even with that default is thrown as RuntimeException.
    */
   protected PwdTellPlatformKeyStore getPlatformKeyStore ()
      {
      //check for platform keystore password
      DBKeyStore dbKeyStore = getDao().get (store);
      PwdTellPlatformKeyStore retVal = null;

      if (dbKeyStore != null && dbKeyStore.getPassword() != null)
         {
         try
            {
            retVal = new PwdTellPlatformKeyStore (dbKeyStore);
            }
         catch (Exception e)
            {
            debug (e);
            error (new SecurityToolL10n ("KEI_ERR_CREATE_PLATFORM_KEYSTORE_P3", store, DEFAULT_PASSWORD, e.getMessage()));
            }
         }
      else
         {
         if (doImport)
            info (new SecurityToolL10n ("KEI_NO_DB_KEYSTORE_WITH_PWD_P2", store, DEFAULT_PASSWORD));
         else
            info (new SecurityToolL10n ("KEI_NO_DB_KEYSTORE_P1", store));

         dbKeyStore = new DBKeyStore();
         dbKeyStore.setName (store);
         dbKeyStore.setPassword (DEFAULT_PASSWORD);
         dbKeyStore.setLastModified (System.currentTimeMillis());
         }

      if (retVal == null)
         {
         dbKeyStore = new DBKeyStore();
         dbKeyStore.setName (store);
         dbKeyStore.setPassword (DEFAULT_PASSWORD);
         dbKeyStore.setLastModified (System.currentTimeMillis());

         try
            {
            retVal = new PwdTellPlatformKeyStore (dbKeyStore);
            }
         catch (Exception e)
            {
            //This should not occur as we have known good default password
            throw new RuntimeException (e);
            }
         }

      return retVal;
      }


   /**
    * Platform stores are written through the DAO as DBKeyStore records; other stores save
    * themselves. A failure is reported with a name chosen by store type and returns false.
    */
   protected boolean saveKeyStore (DetachedJavaKeyStore keystore)
      {
      try
         {
         if (keystore instanceof PlatformKeyStore)
            {
            getDao().save (((PlatformKeyStore)keystore).toDBKeyStore());
            }
         else
            keystore.save();
         }
      catch (Exception e)
         {
         debug (e);

         String storeName;
         if (keystore instanceof JavaFileKeyStore)
            storeName = ((JavaFileKeyStore)keystore).getFile().getPath();
         else if (keystore instanceof OverwriteJavaKeyStore)
            storeName = ((OverwriteJavaKeyStore)keystore).getFile().getPath();
         else if (keystore instanceof PlatformKeyStore)
            storeName = ((PlatformKeyStore)keystore).getName();
         else
            storeName = keystore.toString();

         error (new SecurityToolL10n ("KEI_ERR_UNABLE_TO_SAVE_P2", storeName, e.getMessage()));
         return false;
         }


      return true;
      }


   /**
    * Copies from source to target, writes the password file if asked, saves the target and prints
    * the summary. Nothing is saved when any entry failed.
    */
   public void perform ()
      {
      KeyStoreCopy copy = new KeyStoreCopy (source, target);

      summary = new Summary();

      //alias based copy
      if (alias != null)
         copyAlias (summary, copy, alias);
      else
         {
         //copy everything!
         if (!"truststore".equals (store))
            {
            //copy key entries
            List<KeyStoreEntry> keyEntries = source.getKeyEntries();
            for (KeyStoreEntry keyEntry : keyEntries)
               copyAlias (summary, copy, keyEntry.getAlias());
            }

         if (!"keystore".equals (store))
            {
            //copy trusted certificates
            List<KeyStoreEntry> keyEntries = source.getTrustedCertificateEntries();
            for (KeyStoreEntry keyEntry : keyEntries)
               copyAlias (summary, copy, keyEntry.getAlias());
            }
         }


      canContinue = !summary.wasError();

      //store password to the file (if applied and file created)
      if (canContinue && exportPassword != null && !doImport)
         {
         if (exportPassword.length() == 0)
            exportPassword = keystore + ".pwd"; //derive the password file as keystore + .pwd if not specified

         // On export, source is always a PwdTellPlatformKeyStore from getPlatformKeyStore, so this
         // cast holds. The password written is the platform store's, which may be
         // DEFAULT_PASSWORD.
         String password = ((PwdTellPlatformKeyStore)source).dbKeyStore.getPassword();
         Properties props = new Properties();
         props.put (PASSWORD_FILE_PROPERTY, password);

         FileOutputStream fos = null;
         try
            {
            fos = new FileOutputStream (exportPassword);
            props.store (fos, null);
            }
         catch (Exception e)
            {
            debug (e);
            // A null entry records the failure so wasError turns true, without printing an entry
            // message.
            summary.failed (null, e);
            canContinue = false;
            error (new SecurityToolL10n ("KEI_ERR_UNABLE_SAVE_PASSWORD_FILE_P2", exportPassword, e.getMessage()));
            }
         finally
            {
            if (fos != null)
               {
               try
                  {
                  fos.close();
                  }
               catch (IOException e)
                  {
                  debug (e);
                  error (new SecurityToolL10n ("ERR_UNABLE_TO_CLOSE_P1", exportPassword));
                  }
               }
            }
         }


      //save
      if (canContinue)
         {
         canContinue = saveKeyStore (target);

         // If saving the keystore fails, the password file written above is deleted so it is not
         // left behind without its keystore.
         if (exportPassword != null && !canContinue)
            {
            File f = new File (exportPassword);
            boolean deleted = f.delete();
            if (!deleted)
               error (new SecurityToolL10n ("KEI_UNABLE_TO_DELETE_PASSWORD_FILE_P1", exportPassword));
            }
         }

      summary.printSummary();
      }



   /**
    * Copies one alias and records the outcome in summary. Exceptions are recorded as failures and
    * are not rethrown.
    */
   protected void copyAlias (Summary summary, KeyStoreCopy copy, String alias)
      {
      KeyStoreEntry entry = copy.getSource().getKeyStoreEntry (alias);

      // An alias missing from the source is counted neither as failed nor as skipped; it is
      // reported only in verbose mode.
      if (entry != null)
         {
         //try to copy
         if (entry.isTrustedCertificateEntry())
            {
            try
               {
               String targetAlias = copy.copyTrustedCertificate (alias);
               summary.processed (entry, copy, targetAlias);
               }
            catch (Exception e)
               {
               debug (e);
               summary.failed (entry, e);
               }
            }
         else
            {
            //gen key entry
            try
               {
               char[] sourcePassword = null;
               char[] targetPassword = null;
               // keypass is used only as the source key password on import. On export, and always
               // for the target, null is passed to KeyStoreCopy.
               if (doImport && keypass != null)
                  {
                  sourcePassword = keypass.toCharArray();
                  }
               String targetAlias = copy.copyKeyEntry (alias, sourcePassword, targetPassword);
               summary.processed (entry, copy, targetAlias);
               }
            catch (Exception e)
               {
               debug (e);
               summary.failed (entry, e);
               }
            }
         }
      else if (verbose)
         info (new SecurityToolL10n ("KEI_NO_ALIAS_IN_SOURCE_KEYSTORE_P1", alias));

      }


   /**
    * Collects the outcome of each entry. Any failure makes wasError true, which stops perform from
    * saving.
    */
   public class Summary
      {
      public ArrayList<KeyStoreEntry[]> copiedAliases = new ArrayList (0);
      public ArrayList<Exception> failed = new ArrayList (0);
      public ArrayList<KeyStoreEntry[]> skipped = new ArrayList (0);
      public ArrayList<KeyStoreEntry[]> changedAliases = new ArrayList (0);

      public void processed (KeyStoreEntry srcEntry, KeyStoreCopy copy, String targetAlias)
         {
         // The first target entry with an equal certificate is reported. If none is found, the
         // target alias is logged as null.
         if (targetAlias == null)
            {
            //copy not done - target store contains equal entry by CERTIFICATE!
            KeyStoreEntry targetEntry = null;

            //try find the existing entry
            if (srcEntry.isTrustedCertificateEntry())
               {
               List<KeyStoreEntry> list = copy.getTarget().getTrustedCertificateEntries();
               for (KeyStoreEntry storeEntry : list)
                  {
                  if (srcEntry.getCertificate().equals (storeEntry.getCertificate()))
                     {
                     targetEntry = storeEntry;
                     break;
                     }
                  }
               }
            else
               {
               List<KeyStoreEntry> list = copy.getTarget().getKeyEntries();
               for (KeyStoreEntry storeEntry : list)
                  {
                  if (srcEntry.getCertificate().equals (storeEntry.getCertificate()))
                     {
                     targetEntry = storeEntry;
                     break;
                     }
                  }
               }

            String bundleKey = OUT_SKIPPED_BUNDLES[doImport ? 0 : 1][srcEntry.isTrustedCertificateEntry() ? 0 : 1];
            info (new SecurityToolL10n (bundleKey, srcEntry.getAlias(),
                                        targetEntry == null ? null : targetEntry.getAlias()));

            KeyStoreEntry[] log = {srcEntry, targetEntry};
            skipped.add (log);
            }
         else
            {
            KeyStoreEntry targetEntry = copy.getTarget().getKeyStoreEntry (targetAlias);
            KeyStoreEntry[] log = {srcEntry, targetEntry};

            // A differing target alias means the entry was copied under a new name, so it is
            // counted as renamed rather than copied.
            if (!srcEntry.getAlias().equals (targetAlias))
               {
               changedAliases.add (log);
               String bundleKey = OUT_CHANGED_ALIAS_BUNDLES[doImport ? 0 : 1][srcEntry.isTrustedCertificateEntry() ? 0 : 1];
               info (new SecurityToolL10n (bundleKey, srcEntry.getAlias(),
                                           targetEntry == null ? null : targetEntry.getAlias()));
               }
            else
               {
               copiedAliases.add (log);
               String bundleKey = OUT_COPY_ALIAS_BUNDLES[doImport ? 0 : 1][srcEntry.isTrustedCertificateEntry() ? 0 : 1];
               info (new SecurityToolL10n (bundleKey, srcEntry.getAlias(),
                                           targetEntry == null ? null : targetEntry.getAlias()));
               }

            }
         dumpDetails (srcEntry);
         }


      public void failed (KeyStoreEntry entry, Exception e)
         {
         failed.add (e);
         if (entry != null)
            {
            String bundleKey = OUT_FAILED_BUNDLES[doImport ? 0 : 1][entry.isTrustedCertificateEntry() ? 0 : 1];
            error (new SecurityToolL10n (bundleKey, entry.getAlias(), e));
            dumpDetails (entry);
            }
         }


      public boolean wasError ()
         {
         return failed.size() > 0;
         }


      public void printSummary ()
         {
         boolean wasError = wasError();
         if (wasError)
            {
            // Only the first failure is printed. The counts are shown only when nothing failed.
            info (new SecurityToolL10n (OUT_RESULT[1][doImport ? 0 : 1], String.valueOf (failed.get (0))));
            }
         else
            {
            info (new SecurityToolL10n (OUT_RESULT[0][doImport ? 0 : 1],
                                        copiedAliases.size(), skipped.size(), changedAliases.size()));
            }
         }

      }


   /**
    * Prints certificate subject, issuer and validity only in verbose mode.
    */
   protected void dumpDetails (KeyStoreEntry entry)
      {
      if (verbose)
         {
         info (new SecurityToolL10n ("KEI_OUT_SUBJECT_P1", entry.getCertificate().getSubjectDN()));
         info (new SecurityToolL10n ("KEI_OUT_ISSUER_P1", entry.getCertificate().getIssuerDN()));
         info (new SecurityToolL10n ("KEI_OUT_VALID_FROM_P1", entry.getCertificate().getNotBefore()));
         info (new SecurityToolL10n ("KEI_OUT_VALID_TO_P1", entry.getCertificate().getNotAfter()));
         }
      }


   /** Platform keystore that keeps the DBKeyStore it was created from. */
   public static class PwdTellPlatformKeyStore extends PlatformKeyStore
      {
      protected DBKeyStore dbKeyStore;


      public PwdTellPlatformKeyStore (DBKeyStore dbKeyStore)
            throws NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException
         {
         super (dbKeyStore);
         this.dbKeyStore = dbKeyStore;
         }


      public DBKeyStore getInitDbKeyStore ()
         {
         return dbKeyStore;
         }
      }


   /**
    * Keystore that is not read from its file and writes to it on save; export uses it when the
    * file may be replaced.
    */
   public static class OverwriteJavaKeyStore extends DetachedJavaKeyStore
      {
      File file;

      public OverwriteJavaKeyStore (File file, char[] storepass, String storeType)
            throws KeyStoreException,
                   NoSuchAlgorithmException,
                   IOException,
                   CertificateException
         {
         // Nothing is read from file, so the store starts without the file's entries.
         super (null, storepass, storeType);
         this.file = file;
         }


      public File getFile ()
         {
         return file;
         }


      @Override
      public void save () throws Exception
         {
         // Opening the stream truncates the file, so its previous content is replaced by this
         // store's entries.
         FileOutputStream fos = new FileOutputStream (file);
         try
            {
            toOutputStream (fos);
            }
         finally
            {
            fos.close();
            }
         }
      }

   public static void main (String ... args) throws Exception
      {
      KeyStoreEITool tool = new KeyStoreEITool();
      KeyStoreEITool.main (tool, args);
      }


   public static void main (KeyStoreEITool tool, String ... args) throws Exception
      {
      //resolve passphrase arguments
      args = PassphraseUtil.processPassphrase (args);

      //if no argument, print the help and exit
      if (args.length == 0)
         {

         // Without arguments only help is printed and the exit code is 0.
         tool.optionHelp (null);
         tool.exit (0);
         }
      else
         {
         //now use GetOptManager to get arguments
         GetoptManager getoptManager = new GetoptManager ("KeyStoreEITool",
                                                      args,
                                                      tool,
                                                      "optionErrorHandler");

         getoptManager.addOption (
               "import",
               2,
               "optionImport");

         getoptManager.addOption (
               'i',
               2,
               "optionImport");

         getoptManager.addOption (
               "export",
               2,
               "optionExport");

         getoptManager.addOption (
               'e',
               2,
               "optionExport");

         getoptManager.addOption (
               "keystore",
               2,
               "optionKeystore");

         getoptManager.addOption (
               "storepass",
               2,
               "optionStorepass");

         getoptManager.addOption (
               "storetype",
               2,
               "optionStoretype");

         getoptManager.addOption (
               "alias",
               2,
               "optionAlias");

         getoptManager.addOption (
               "keypass",
               2,
               "optionKeypass");

         getoptManager.addOption (
               "overwrite",
               0,
               "optionOverwrite");

         getoptManager.addOption (
               "add",
               0,
               "optionAdd");

         getoptManager.addOption (
               "certfile",
               2,
               "optionCertfile");

         getoptManager.addOption (
               "withpassword",
               2,
               "optionExportPassword");

         getoptManager.addOption (
               "debug",
               1,
               "optionDebug");

         getoptManager.addOption (
               'd',
               1,
               "optionDebug");

         getoptManager.addOption (
               "verbose",
               1,
               "optionVerbose");

         getoptManager.addOption (
               'v',
               1,
               "optionVerbose");

         getoptManager.addOption (
               "help",
               1,
               "optionHelp");

         getoptManager.process();
         if (tool.wasHelp)
            tool.exit (0);

         try
            {
            // perform runs only when validation passed. canContinue then reflects the copy, the
            // password file and the save, giving exit 0 or 1.
            if (tool.validate())
               tool.perform();

            if (tool.canContinue)
               tool.exit (0);
            else
               tool.exit (1);
            }
         catch (Exception e)
            {
            // Runtime exceptions, such as a failure to rebuild the emptied platform store, end
            // here with exit 1. The stack trace is printed only with -debug.
            System.out.println (e.getMessage());
            tool.debug (e);
            tool.exit (1);
            }
         }
      }
   }
