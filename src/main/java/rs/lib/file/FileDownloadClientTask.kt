package rs.lib.file

import java.io.File

/**
 * Downloads url into dir through the shared master download of that url (see FileDownloadTask);
 * when the file is already in dir the task finishes at once.
 */
class FileDownloadClientTask(url: String, dir: File) : FileDownloadTask(url, dir)
