/*
 * Fetches a bitmap from a URL on a background thread and shows it in an ImageView, hiding the view
 * when nothing could be decoded. The caller passes a Context, the ImageView and the address
 * string, in that order. The ImageView is kept in a field so onPostExecute can reach it on the UI
 * thread.
 */
package br.com.norbeto.cifras.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import br.com.norbeto.cifras.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadImage extends AsyncTask<Object, Void, Bitmap> {
    private ImageView imv;

    @Override
    protected Bitmap doInBackground(Object... params) {
        // The casts rely on the fixed argument order, so passing the arguments in another order
        // throws ClassCastException here.
        Context context = (Context)params[0];
        imv = (ImageView)params[1];
        String address = (String)params[2];

        Bitmap bitmap = null;
        InputStream in;
        try {
            in = (InputStream) new URL(address).getContent();
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }else{
                // The placeholder drawable is used only when getContent returns null, not when the
                // download fails.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nocoverart);
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // On an IOException the bitmap stays null, so onPostExecute hides the view.
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if(imv != null) {
            // A null result covers both a failed download and a stream that BitmapFactory could
            // not decode.
            if(result != null) {
                imv.setVisibility(View.VISIBLE);
                imv.setImageBitmap(result);
            }else{
                imv.setVisibility(View.GONE);
            }
        }
    }
}
