/*
 * Stand-in for Google Play services' Task: these machines have no Play services; only the members
 * the SDK calls. Every task here is complete when it is handed out, so a listener added to it is
 * called at once on the calling thread; addOnCompleteListener(Executor, ...) runs it on that
 * executor.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
