package ir.lorvenia.lorvenia;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, made on first use with the application context and kept for the
 * whole process, so a request never starts dispatcher threads of its own nor holds an activity.
 */
class RequestQueueSingleton
{
    private static RequestQueue queue;

    static synchronized RequestQueue get(Context context)
    {
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }
}
