/*
 * Holds naming, matching and key constants shared by the backup encryption helpers; encrypted
 * names end in "crypt" plus digits.
 */
package com.welnetia.sdk.helper;

public class Constant {
    public final static byte[] SEED_1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final static String EXTENSION_CRYPT_REGEX = ".crypt(\\d+)";
    public final static String EXTENSION_CRYPT_BASE = "crypt";
    public final static String SEED_NAME = "SEED_1";
    /**
     * Matches a bare name such as "backup_1.zip.crypt42"; names with hyphens or spaces, and full
     * paths, do not match.
     */
    public final static String ZIP_CRYPT_FILE_REGEX = "^[a-zA-Z0-9_]*\\.zip\\.crypt(\\d+)$";
    public final static String RESTORE_SPACE_TYPE_INTENT_KEY = "restore_space_type";
    public final static String BACKUP_SPACE_TYPE_INTENT_KEY = "backup_space_type";

    public enum BACKUP_SPACE_TYPE {
        LOCAL, LOCAL_GOOGLE, DROPBOX
    }

    public enum RESTORE_SPACE_TYPE {
        LOCAL, GOOGLE, DROPBOX, LINK
    }
}
