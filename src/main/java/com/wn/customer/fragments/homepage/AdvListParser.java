/*
 * Loads the bundled asset adv/adv_list.json on a background thread and hands the parsed
 * HomeResponse to a listener on the UI thread. Creating an AdvListParser starts the work at once.
 * ParseTask reads the asset in loadAdvList, converts it with fastjson, and deliverResult passes
 * the object to the listener saved by the constructor.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import customer.homedata.HomeResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdvListParser {
    public interface ParseCompleteListener {
        void onParsed(HomeResponse response);
    }

    /**
     * Assigned before the task starts, so it is already in place when onPostExecute runs.
     */
    private ParseCompleteListener listener;
    private ParseTask parseTask;

    public AdvListParser(Context context, ParseCompleteListener listener) {
        this.listener = listener;
        this.parseTask = new ParseTask();
        // Execution starts in the constructor, so each new AdvListParser reads and parses the file
        // once.
        parseTask.execute(context);
    }


    private class ParseTask extends AsyncTask<Context, Void, HomeResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ParseAsyncTask", "parse json file start...");
        }

        @Override
        protected HomeResponse doInBackground(Context... args) {
            return loadAdvList(args);
        }


        @Override
        protected void onPostExecute(HomeResponse response) {
            deliverResult(response);
        }

        /**
         * Copies the asset in 1024-byte chunks into memory and converts the bytes with the
         * platform default charset. Any IOException makes the body "{}", which fastjson turns into
         * a HomeResponse with no fields filled in.
         */
        protected HomeResponse loadAdvList(Context... args) {
            String body;

            final int BUFF_LEN = 1024;

            try {
                InputStream is = args[0].getAssets().open("adv/adv_list.json");
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] buffer = new byte[BUFF_LEN];
                for (int count = is.read(buffer); count != -1; count = is.read(buffer)) {
                    os.write(buffer, 0, count);
                }

                os.flush();

                body = os.toString();

                os.close();
                is.close();

            } catch (IOException e) {
                Log.e("ParseAsyncTask", e.getMessage());

                body = "{}";
            }

            return com.alibaba.fastjson.JSON.parseObject(body, HomeResponse.class);
        }

        /**
         * Runs on the UI thread through onPostExecute. Without a listener the parsed result is
         * only logged as an error and then dropped.
         */
        protected void deliverResult(HomeResponse response) {
            super.onPostExecute(response);
            if (listener != null) {
                listener.onParsed(response);
                Log.d("ParseAsyncTask", "parse json file end...");
            } else {
                Log.e("ParseAsyncTask", "object parseCompleteListener is null!");
            }
        }
    }
}
