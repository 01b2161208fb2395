package brivator.compat.v18.backup;

/**
 * SDK 35 reaches installd through the same adapter calls as SDK 33.
 */
public class CloudBackupInstalldManagerCompat_V35 extends CloudBackupInstalldManagerCompat_V33 {
}
