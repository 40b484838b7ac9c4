/*
 * Callbacks for cloud backup and restore: each task's result or failure by type, the chosen backup
 * or restore space, and a login chooser.
 */
package com.peldetia.android.cafe.backupRestoreApp.bussiness;

import com.welnetia.sdk.helper.Constant;

public interface IBackupRestoreCloudListener {

	void onDoCloudTaskSuccess(int taskType, Object object);

	void onDoCloudTaskFailed(int taskType, String errorMessage);

	void onBackupTypeSelected(Constant.BACKUP_SPACE_TYPE fileSpaceType);

	void onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE fileSpaceType);

	void onBackupToCloudNewLoginChooser();

}
