/*
 * Runs one HTTP GET off the main thread and reports the result through a caller-supplied
 * AsyncCallback. doInBackground fetches the body. onPreExecute, onProgressUpdate, onPostExecute
 * and onCancelled each pass the event to the matching callback method on the UI thread. A null
 * result means the URL could not be parsed or connect() returned false.
 */
package com.cyteto.app;

import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ReserveJsonTask extends AsyncTask<String, Integer, String>{

    /**
     * Set only by the constructor and called by every lifecycle method with no null check, so
     * callers must supply a callback.
     */
    private AsyncCallback mAsyncCallback = null;

    public ReserveJsonTask(AsyncCallback cb){
        this.mAsyncCallback = cb;
    }

    public interface AsyncCallback{
        void preExecute();
        void progressUpdate(int progress);
        void postExecute(final String response);
        void cancel();
    }


    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        mAsyncCallback.preExecute();
    }


    @Override
    protected void onProgressUpdate(Integer... progress){
        super.onProgressUpdate(progress);

        mAsyncCallback.progressUpdate(progress[0]);
    }


    @Override
    protected String doInBackground(String... params){
        // Stays null unless connect() succeeds. A malformed URL and a failed connection therefore
        // both reach postExecute as null.
        String data = null;
        URL url;
        try{
            url = new URL(params[0]);
            HttpGetObject hgObj = new HttpGetObject(url);
            if(hgObj.connect()){
                data = hgObj.getString();
            }else{
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        }catch(MalformedURLException e){
        }
        return data;
    }


    @Override
    protected void onPostExecute(final String response){
        super.onPostExecute(response);

        mAsyncCallback.postExecute(response);
    }


    @Override
    protected void onCancelled(){
        super.onCancelled();

        mAsyncCallback.cancel();
    }
}
