/*
 * An AsyncTask that keeps the given context and whose background step returns null at once.
 */
package com.solnofen.GuangLun.tasks;

import android.content.Context;
import android.os.AsyncTask;

public class CourseLoadTask extends AsyncTask <Void, Void, Void> {
    Context _ctx;

    public CourseLoadTask(Context ctx, boolean skipUpdate) {
        super();
        _ctx = ctx;
    }

    ///////////////////////////////////////
    // AsyncTask<Void, Void, Void>
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
