package com.ixvovel.ahadite.kodssiya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread: execute(path...) and the callback hears on the main thread
 * whether every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onComplete(boolean success);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      if (file.exists() && !file.delete()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onComplete(success);
    }
  }
}
