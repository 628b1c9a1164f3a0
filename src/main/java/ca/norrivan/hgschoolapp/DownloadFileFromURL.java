package ca.norrivan.hgschoolapp;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileFromURL extends AsyncTask<String, String, String> {

	 
    /**
     * Before starting background thread
     * */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
 
    /**
     * Downloading file in background thread
     * */
    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URL url = new URL(f_url[0]);
            // The file name is everything after the last "/" of the URL, query string included.
            // The file is written at the external storage root, replacing any file with that name.
            String urlParts[] = f_url[0].split("/");
            String outputFileName = urlParts[urlParts.length - 1];
            URLConnection conection = url.openConnection();
            conection.connect();
            // getting file length
            int lenghtOfFile = conection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream to write file
            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+ "/"+ outputFileName);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress(""+(int)((total*100)/lenghtOfFile));
 
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            // Any failure is only logged, and the task returns null either way.
            Log.e("Error: ", e.toString());
        }

        return null;
    }
 
    /**
     * Logging download progress
     * */
    protected void onProgressUpdate(String... progress) {
       // logging progress percentage
    	Log.d("downloading...",progress[0]);
    }
 
    /**
     * After completing background task
     * **/
    @Override
    protected void onPostExecute(String result) {
 
    }
 
 }
