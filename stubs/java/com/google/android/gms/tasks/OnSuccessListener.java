package com.google.android.gms.tasks;

/** Stand-in for the Play services task success listener. */
public interface OnSuccessListener<R> {
    void onSuccess(R result);
}
