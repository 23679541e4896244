/*
 * Contract for a backup store. backup writes a Backupables and returns its BackupInfo,
 * queryAllBackups lists the stored backups, restore reads one back, and delete removes any number
 * of them. Each may throw BackupException.
 */
package com.quadeno.dict.backup.data;

import com.quadeno.dict.backup.BackupException;

import java.util.List;

public interface BackupManager {
	
	public BackupInfo backup(Backupables messages) throws BackupException;
	public List<BackupInfo> queryAllBackups() throws BackupException;
	public Backupables restore(BackupInfo backupInfo) throws BackupException;
	public void delete(BackupInfo... backupInfo) throws BackupException;
	
	
}
