package com.tordaza.networkmodels.upload;

/**
 * Which upload a UEUploadWorker job runs. The name travels as the job's "action" input.
 */
public enum UploadAction {
    UPLOAD_DATA,
    UPLOAD_CRASH_DATA,
    UPLOAD_ANR_DATA
}
