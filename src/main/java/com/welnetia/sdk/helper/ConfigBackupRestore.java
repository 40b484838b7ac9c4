/*
 * Holds global switches for the backup helpers; BACKUP_ENCRYPTION is non-final, so it can be
 * turned off at runtime.
 */
package com.welnetia.sdk.helper;

public class ConfigBackupRestore {
    public static boolean BACKUP_ENCRYPTION = true;
    public final static boolean BACKUP_GOOGLE_DRIVE = true;
}
