/*
 * Packs chosen parts of an app data directory into a zip and restores them. zipDirectoryV2,
 * zipDirectory and zipUriDirectory each open a ZipOutputStream on a file or a content Uri and pass
 * it to the recursive zipV2 or zip. At the root these take app_pict, databases and, when users is
 * true, shared_prefs; inside a databases folder they keep only cafe.db (plus device.db with
 * users); elsewhere they take every child, naming each entry by its path relative to the root.
 * unzip extracts entries under a target folder, refusing ones that resolve outside it, and sends
 * shared_prefs entries through backup_ copies that restoreUserPrefs copies key by key into the
 * live preferences.
 */
package com.welnetia.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipLib
{
    /**
     * Class.toString prefixes "class " to the qualified name, so log lines are tagged with that
     * full string.
     */
    public static final String TAG = ZipLib.class.toString();

    /**
     * Writes a zip of the selected app folders under directory into myfralunFile. Names listed in
     * toExclude are skipped. Streams are closed even if an IOException occurs partway.
     */
    public static final void zipDirectoryV2(File directory, File myfralunFile, boolean users, HashSet<String> toExclude) throws IOException
    {
        // Creates or truncates the target before any entry is written; closing zipOut in the
        // finally block writes the zip's central directory and closes outFile too.
        OutputStream outFile = new FileOutputStream(myfralunFile);
        ZipOutputStream zipOut = new ZipOutputStream(outFile);
        try
        {
            // Passing the same directory as current and root makes the first call take the root
            // branch of zipV2.
            zipV2(directory, directory, zipOut, users, toExclude);
        } finally
        {
            zipOut.close();
        }
    }

    /**
     * Appends each regular file in toAdd whose name starts with pattern and returns the same list.
     * Prefix matching means "cafe.db" also picks up companions such as cafe.db-journal. Any
     * exception is logged through eventInfo and the list is returned with whatever was added
     * before it.
     */
    private static List<File> addFile(List<File> stack, File[] toAdd, String pattern)
    {
        try
        {
            for (File s : toAdd)
            {
                if (s.isFile() && s.getName().startsWith(pattern))
                    stack.add(s);
            }
        } catch (Exception e)
        {
            DishManager.eventInfo(TAG, "addFile has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return stack;
    }

    /**
     * Recursive worker for zipDirectoryV2. The root is recognised by comparing absolute paths, and
     * rootDirectory is carried unchanged through every call so entry names stay relative to it.
     */
    private static final void zipV2(File currentDirectory, File rootDirectory, ZipOutputStream zos, boolean users, HashSet<String> toExclude) throws IOException
    {
        List<File> filesPrivate = new ArrayList<File>();
        if (currentDirectory.getAbsolutePath().compareTo(rootDirectory.getAbsolutePath()) == 0)
        {
            // Root children are added whether or not they exist; a missing one is neither a
            // directory nor a file in the loop below and is silently skipped.
            if (users)
                filesPrivate.add(new File(currentDirectory, "shared_prefs"));
            filesPrivate.add(new File(currentDirectory, "app_pict"));
            filesPrivate.add(new File(currentDirectory, "databases"));
            if (PrefManager.isDebug())
            {
                // Debug-only listing of everything at the root, including folders that are not
                // archived.
                for (File f : currentDirectory.listFiles())
                    Log.d("MENU", "PATH:  " + f.getAbsolutePath());
            }
        } else if (currentDirectory.isDirectory() && currentDirectory.getName().compareTo("databases") == 0)
        {
            // This branch applies to any folder named databases at any depth, not only the root's.
            if (users)
            {
                // Each call lists the folder again; together they collect names such as cafe.db,
                // cafe.db-journal and device.db.
                filesPrivate = addFile(filesPrivate, currentDirectory.listFiles(), "cafe.db");
                filesPrivate = addFile(filesPrivate, currentDirectory.listFiles(), "device.db");
            } else
            {
                filesPrivate = addFile(filesPrivate, currentDirectory.listFiles(), "cafe.db");
            }
        } else
        {
            // Below any other folder, such as app_pict, every child is taken, files and subfolders
            // alike.
            File s[] = currentDirectory.listFiles();
            for (File f : s)
            {
                filesPrivate.add(f);
            }
            if (PrefManager.isDebug())
            {
                for (File f : filesPrivate)
                    Log.d("MENU", "PATH:  " + f.getAbsolutePath());
            }
        }

        // 0x6000 is 24576 bytes; one buffer serves every file at this level, and each recursion
        // level allocates its own.
        byte[] buffer = new byte[0x6000];
        for (File file : filesPrivate)
        {
            if (file.isDirectory())
            {
                zipV2(file, rootDirectory, zos, users, toExclude);
            } else
            {
                if (file.isFile())
                {
                    // Exclusion is by bare name only, so a matching file is skipped in any folder;
                    // folders themselves are never checked against toExclude.
                    if (toExclude.contains(file.getName()))
                    {
                        continue;
                    }
                    InputStream bufInputStream = new FileInputStream(file);
                    try
                    {
                        int read = 0;
                        // Entry name drops the root path and its separator. Example: root
                        // /data/app and file /data/app/databases/cafe.db give "databases/cafe.db".
                        // This works because every File here is built from currentDirectory under
                        // the root. putNextEntry also closes the previous entry.
                        zos.putNextEntry(new ZipEntry(file.getPath().substring(rootDirectory.getPath().length() + 1)));
                        while (-1 != (read = bufInputStream.read(buffer)))
                        {
                            zos.write(buffer, 0, read);
                        }
                    } finally
                    {
                        bufInputStream.close();
                    }
                }
            }
        }
    }

    /**
     * Same as zipDirectoryV2 without an exclusion set, using the array-based zip walker.
     */
    public static final void zipDirectory(File directory, File myfralunFile, boolean users) throws IOException
    {
        OutputStream outFile = new FileOutputStream(myfralunFile);
        ZipOutputStream zipOut = new ZipOutputStream(outFile);
        try
        {
            zip(directory, directory, zipOut, users);
        } finally
        {
            zipOut.close();
        }
    }

    /**
     * Writes the archive to a Storage Access Framework document through
     * ContentResolver.openOutputStream, while the files read still come from the local directory.
     */
    public static final void zipUriDirectory(Context context, File directory, DocumentFile myFile, boolean users) throws IOException
    {
        Uri dir = myFile.getUri();
        OutputStream dest = context.getContentResolver().openOutputStream(dir);
        ZipOutputStream zipOut = new ZipOutputStream(dest);
        try
        {
            zip(directory, directory, zipOut, users);
        } finally
        {
            zipOut.close();
        }
    }

    /**
     * Array-based twin of zipV2. At the root shared_prefs is included only when users is true, and
     * no toExclude filter is applied.
     */
    private static final void zip(File currentDirectory, File rootDirectory, ZipOutputStream zos, boolean users) throws IOException
    {
        File[] filesPrivate;
        if (currentDirectory.getAbsolutePath().compareTo(rootDirectory.getAbsolutePath()) == 0)
        {
            if (users)
            {
                filesPrivate = new File[]{new File(currentDirectory, "shared_prefs"), new File(currentDirectory, "app_pict"), new File(currentDirectory, "databases")};
            } else
            {
                filesPrivate = new File[]{new File(currentDirectory, "app_pict"), new File(currentDirectory, "databases")};
            }
            if (PrefManager.isDebug())
            {
                for (File f : currentDirectory.listFiles())
                    Log.d("MENU", "PATH:  " + f.getAbsolutePath());
            }
        } else if (currentDirectory.isDirectory() && currentDirectory.getName().compareTo("databases") == 0)
        {
            if (users)
            {
                // Unlike zipV2, these are exact names with no existence check here. A missing file
                // is skipped by the loop below.
                filesPrivate = new File[]{new File(currentDirectory, "cafe.db"), new File(currentDirectory, "device.db")};
            } else
            {
                filesPrivate = new File[]{new File(currentDirectory, "cafe.db")};
            }
        } else
        {
            // Outside the root and databases folders every child is taken.
            filesPrivate = currentDirectory.listFiles();
            if (PrefManager.isDebug() && filesPrivate != null)
            {
                for (File f : filesPrivate)
                    Log.d("MENU", "PATH:  " + f.getAbsolutePath());
            }
        }

        byte[] buffer = new byte[0x6000];
        int length = filesPrivate.length;
        for (int i = 0; i < length; i++)
        {
            if (filesPrivate[i].isDirectory()) // the current file is a directory
            {
                zip(filesPrivate[i], rootDirectory, zos, users);
            } else if (filesPrivate[i].isFile()) // regular file
            {
                InputStream bufInputStream = new FileInputStream(filesPrivate[i]);
                try
                {
                    int read = 0;
                    // Entry naming matches zipV2, so archives from both writers share the same
                    // layout and unzip reads either.
                    zos.putNextEntry(new ZipEntry(filesPrivate[i].getPath().substring(rootDirectory.getPath().length() + 1)));
                    while (-1 != (read = bufInputStream.read(buffer)))
                    {
                        zos.write(buffer, 0, read);
                    }
                } finally
                {
                    bufInputStream.close();
                }
            }
        }
    }

    /**
     * Opens the file twice, as a ZipFile backed by the central directory and as a ZipInputStream
     * reading local headers in order, and opens each entry seen by the stream through the ZipFile.
     * Returns true only when at least one entry exists and no ZipException or IOException occurs;
     * both exceptions fall through to the false at the end.
     */
    private boolean isValid(final File file)
    {
        ZipFile zipfile = null;
        ZipInputStream zipStream = null;
        try
        {
            zipfile = new ZipFile(file);
            ZipEntry ze = null;
            zipStream = new ZipInputStream(new FileInputStream(file));
            ze = zipStream.getNextEntry();
            // In case of an empty zip
            if (ze == null)
            {
                zipfile.close();
                zipStream.close();
                return false;
            }

            while (ze != null)
            {
                zipfile.getInputStream(ze);

                long crc = ze.getCrc(); // <-- if crc is an expected value
                long compressedSize = ze.getCompressedSize();// <-- if compressedSize is an expected value
                String name = ze.getName(); // <-- if name is an expected value

                ze = zipStream.getNextEntry();
            }
            zipfile.close();
            zipStream.close();
            return true;
        } catch (ZipException e)
        {

        } catch (final IOException e)
        {

        } finally
        {
            // Runs on every path. A failure closing zipfile returns false from the finally block,
            // which replaces an earlier return of true.
            if (null != zipfile)
            {
                try
                {
                    zipfile.close();
                } catch (IOException e)
                {
                    return false;
                }
            }
            if (null != zipStream)
            {
                try
                {
                    zipStream.close();
                } catch (IOException e)
                {

                }
            }
        }
        return false;
    }

    /**
     * Walks the entries in the zip's central directory and writes them under location, replacing
     * existing files. A failure on one entry is logged and extraction continues with the next.
     */
    public static final void unzip(File zipFile, File location, boolean dataOnly) throws IOException
    {
        ZipFile zipfile = new ZipFile(zipFile);
        for (Enumeration en = zipfile.entries(); en.hasMoreElements(); )
        {
            ZipEntry ze = (ZipEntry) en.nextElement();
            String name = ze.getName();
            // Prefix matching keeps "app_pict/a.png" and "databases/cafe.db" and drops everything
            // under shared_prefs when dataOnly is true.
            if (dataOnly && !(name.startsWith("app_pict") || name.startsWith("databases")))
            {
                continue;
            }
            Log.d(TAG, "unzip file:" + ze.getName());
            if (ze.getName().startsWith("shared_prefs/com.peldetia.android_preferences"))
                Log.d(TAG, "unzip file:" + ze.getName());
            File destFile = null;
            String backupFilename = null;
            // Preference files are redirected: "shared_prefs/settings.xml" becomes
            // location/shared_prefs/backup_settings.xml with backupFilename "settings.xml". The
            // shared_prefs/ folder entry itself goes to the else branch.
            if (!ze.isDirectory() && ze.getName().startsWith("shared_prefs/"))
            {
                backupFilename = ze.getName().substring("shared_prefs/".length());
                // entries already named backup_ are not extracted
                if (!backupFilename.startsWith("backup_"))
                {
                    destFile = new File(location, "shared_prefs/backup_" + backupFilename);
                }
            } else
            {
                destFile = new File(location, ze.getName());
            }
            // skip entries that would be written outside the target directory
            if (destFile != null && !destFile.getCanonicalPath().startsWith(location.getCanonicalPath() + File.separator))
            {
                // Example: entry "../x" under location /data/app resolves to /data/x, which lacks
                // the "/data/app/" prefix and is only reported; the appended separator also stops
                // a sibling such as /data/app2 from passing.
                DishManager.eventError(TAG, "SecurityException");
                continue;
            }
            // destFile stays null only for shared_prefs entries already named backup_, so those
            // are skipped.
            if (destFile != null)
            {
                if (ze.isDirectory() && !destFile.exists())
                {
                    destFile.mkdirs();
                } else
                {
                    // Parent folders are created because an archive may list files without
                    // separate folder entries.
                    if (!destFile.getParentFile().exists())
                        destFile.getParentFile().mkdirs();

                    if (destFile.exists() && destFile.isFile())
                    {
                        destFile.delete();
                        Log.d(TAG, "Delete File before recover:" + destFile.getName());
                    }
                    try
                    {
                        // Same 24576-byte size as the buffer used when zipping.
                        byte[] bufferRead = new byte[24576];
                        Log.d(TAG, "Extract name:" + ze.getName() + " size:" + ze.getSize());
                        InputStream inputStream = zipfile.getInputStream(ze);
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
                        long size = 0;
                        // nbToRead counts down from the declared uncompressed size and caps each
                        // read. Example: 30000 bytes are read as 24576 then 5424. A zero-size
                        // entry reads nothing and leaves an empty file.
                        long nbToRead = ze.getSize();
                        long nb = 0;
                        do
                        {
                            int toread = (int) (nbToRead > 24576 ? 24576 : nbToRead);
                            try
                            {
                                nb = inputStream.read(bufferRead, 0, toread);
                                if (nb > 0)
                                {
                                    size += nb;
                                    nbToRead -= nb;
                                    outputStream.write(bufferRead, 0, (int) nb);
                                }
                            } catch (Exception e)
                            {
                                // On a read failure the partial file is closed and deleted, then
                                // the exception goes to the outer catch, which logs it and moves
                                // on to the next entry.
                                DishManager.eventError(TAG, "unzip name(" + ze.getName() + ") Actual Size(" + ze.getSize() + ") Read(" + size + ") encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                                outputStream.close();
                                destFile.delete();
                                throw e;
                            }
                        } while (nb > 0 && size < ze.getSize());
                        // Close failures are only logged; the entry is still treated as extracted.
                        try
                        {
                            inputStream.close();
                        } catch (Exception e)
                        {
                            Log.d(TAG, "in Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                        }
                        try
                        {
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e)
                        {
                            Log.d(TAG, "out Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                        }
                        if (destFile.exists())
                        {
                            Log.d(TAG, "Unzip File success:" + destFile.getAbsolutePath() + "(" + destFile.length() + ")");
                        } else
                        {
                            Log.d(TAG, "Unzip File not success:" + destFile.getAbsolutePath());
                        }
                        // backupFilename is non-null here only for shared_prefs files, whose
                        // destFile is the backup_ copy just written.
                        if (backupFilename != null)
                        {// shared_prefs have been backup.
                            // restoreUserPrefs finds the copy through getSharedPreferences by
                            // name, so it reads this file only when location is the folder whose
                            // shared_prefs the Context uses.
                            restoreUserPrefs(DishManager.getInstance().getContext(), destFile, backupFilename);
                            // the restored backup copy is no longer needed
                            try
                            {
                                Log.d(TAG, "delete file:" + destFile.getAbsolutePath());
                                destFile.delete();
                            } catch (Exception err)
                            {
                            }
                        }
                    } catch (Exception e)
                    {
                        DishManager.eventError(TAG, "unzip name(" + ze.getName() + ") Size(" + ze.getSize() + "):" + e.getMessage());
                    }
                }
            }
        }
        zipfile.close();
    }

    /**
     * destinationFile is the preference file name; the last four characters are cut, so
     * "settings.xml" gives "settings". Entries from backup_settings replace the whole content of
     * settings. Returns false only when an exception is caught; the result of commit is not
     * checked.
     */
    public static boolean restoreUserPrefs(Context context, File source, String destinationFile)
    {
        try
        {
            String prefFileSource = destinationFile.substring(0, destinationFile.length() - 4);
            SharedPreferences backupSp =
                    context.getSharedPreferences("backup_" + prefFileSource, Context.MODE_PRIVATE);
            SharedPreferences restoreSp = context.getSharedPreferences(prefFileSource, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = restoreSp.edit();
            // Android applies clear before any puts at commit, so keys missing from the backup are
            // removed from the live preferences.
            editor.clear();
            Map<String, ?> values = backupSp.getAll();
            Set<String> keys = values.keySet();
            for (String key : keys)
            {
                Object value = values.get(key);
                // Covers the value types SharedPreferences can store; a Set is cast unchecked to
                // Set<String>.
                if (value instanceof String)
                {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set)
                {
                    editor.putStringSet(key, (Set<String>) value);
                } else if (value instanceof Integer)
                {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long)
                {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float)
                {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean)
                {
                    editor.putBoolean(key, (Boolean) value);
                } else
                {
                    Log.d(TAG, "restoreUserPrefs unknown type:" + value.getClass().toString());
                }
            }
            // commit writes to disk synchronously, so the restored values are stored before the
            // backup file is deleted in unzip.
            editor.commit();
            return true;
        } catch (Exception e)
        {
            DishManager.eventWarning(TAG, "restoreUserPrefs has encountered " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
    }
}
